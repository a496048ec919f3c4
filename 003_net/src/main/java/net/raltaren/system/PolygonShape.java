/*
 * Java 3D shape for one polygon of a ModelBranch, defined by indices into a shared corner array.
 * updateGeometry rebuilds its geometry and center from that array, and the picking calls pass this
 * polygon's index to the owner. It takes part in picking only in the "UF" appearance mode.
 */
package net.raltaren.system;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;

class PolygonShape extends Shape3D implements PickTarget {

	int index;
	int[] indices;
	Point3f center;
	boolean selected;
	final ModelBranch owner;
	
	PolygonShape(ModelBranch owner, int index, int[] indices){
		super();
		this.owner = owner;
		this.index = index;
		this.indices = indices;
		setCapability(12);
		setCapability(13);
		setCapability(15);
	}
	
	public Point3f getCenter(){
		return center;
	}
	
	/**
	 * Does nothing when indices is null, leaving geometry and center unchanged; getCenter stays
	 * null until a call gets past that check.
	 */
	public void updateGeometry(Point3f[] corners){
		if( indices == null )
			return;
		float x = 0;
		float y = 0;
		float z = 0;
		int len = indices.length;
		GeometryInfo geometry;
		// A count divisible by 4 is read as quads, so 8 indices give two quads, while 5 give one
		// pentagon as a single contour with one strip of 5.
		if( len % 4 == 0 )
			geometry = new GeometryInfo( GeometryInfo.QUAD_ARRAY );
		else{
			geometry = new GeometryInfo( GeometryInfo.POLYGON_ARRAY );
			geometry.setContourCounts( new int[]{ 1 } );
			geometry.setStripCounts( new int[]{ len } );
		}
		Point3f[] coords = new Point3f[len];
		for( int i = 0; i < len; i++ ){
			coords[i] = corners[indices[i]];
			x += coords[i].x;
			y += coords[i].y;
			z += coords[i].z;
		}
		geometry.setCoordinates( coords );
		NormalGenerator normalgen = new NormalGenerator();
		normalgen.generateNormals( geometry );
		GeometryArray array = geometry.getGeometryArray( false, false, false );
		array.setCapability(18);
		array.setCapability(0);
		array.setCapability(8);
		setGeometry(array);
		// Average of the used corners: (0,0,0), (2,0,0), (2,2,0) and (0,2,0) give (1,1,0).
		center = new Point3f( x/len, y/len, z/len );
	}
	
	public void setSelected(boolean s){
		selected = s;
	}
	
	@Override
	public boolean isActive(){
		return Appearances.getMode().equals("UF");
	}
	
	@Override
	public int indexAt(Point3d p){
		return( owner.pick(index, p) ? 1 : 0 );
	}
	
	@Override
	public void clear(){
		owner.clearHighlight(index);
	}
	
	@Override
	public boolean containsPoint(Point3d p) {
		return owner.handlePick(index, p );
	}
}
