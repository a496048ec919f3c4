/*
 * Scene shape for one face whose corners are given as indices into a shared vertex array.
 * updateGeometry rebuilds the face from the current vertex positions, generates normals, replaces
 * the geometry and records the face center. getCenter returns null until updateGeometry has run
 * once.
 */
package net.raltaren.system;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3f;

class PolygonShape extends Shape3D
{
	int[] indices;
  Point3f center;
  final ShapeOwner owner;
  PolygonShape(ShapeOwner owner,int[] p)
  {
    super();
    this.owner=owner;
    this.indices=p;
    // These capabilities let the geometry be replaced and the appearance changed after the shape
    // is live in a scene.
    setCapability(Shape3D.ALLOW_GEOMETRY_READ);
    setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
    setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
  }
  public Point3f getCenter()
  {
    return center;
  }
	public void updateGeometry(Point3f[] eckpunkte)
	{
    if (indices==null) return;
    float x,y,z;
    x=y=z=0f;
		int len=indices.length;
    Point3f[] p;
		GeometryInfo gi;
		// Example: 8 indices become two quads, while 5 become one polygon with a single contour
		// and a strip of 5.
		if (len%4==0)
		{
			gi=new GeometryInfo(GeometryInfo.QUAD_ARRAY);
		}
		else
		{
			gi=new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
			int[] contours={1};
			gi.setContourCounts(contours);
			int[] stripcounts={len};
			gi.setStripCounts(stripcounts);
		}
		p=new Point3f[len];
		for (int i=0;i<len;i++)
		{
			p[i]=eckpunkte[indices[i]];
      x+=p[i].x;
      y+=p[i].y;
      z+=p[i].z;
		}
		gi.setCoordinates(p);
		NormalGenerator ng=new NormalGenerator();
		ng.generateNormals(gi);
		GeometryArray tmpGeom=gi.getGeometryArray(false,false,false);
		tmpGeom.setCapability(18);
		tmpGeom.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
		tmpGeom.setCapability(GeometryArray.ALLOW_COUNT_READ);
		setGeometry(tmpGeom);
    // The center is the plain mean of the corner points, so an index repeated in indices counts
    // twice.
    center=new Point3f(x/(float)len,y/(float)len,z/(float)len);
	}
}
