/*
 * Builds a Java 3D shape made of two triangular wedges, each placed at one of two points in a
 * caller-supplied point array and picked through the stored index array. The constructor only
 * stores the owner, flags and indices and sets capabilities; no geometry exists until
 * buildGeometry is called with the points. Flag bits choose which side of the anchors the wedges
 * sit on and which anchor gets which wedge. The ten wedge faces are packed into one polygon array,
 * and normals are generated for it before it is installed with the shared point appearance.
 */
package net.raltaren.system;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3f;

class PointShape extends Shape3D {
	
	final SceneGroup   owner;
	
	int                flags;
	/**
	 * Indexes into the array given to buildGeometry: entries 0 and 1 anchor the wedges, and
	 * entries 0 and 2 set the common height, so at least three entries are needed.
	 */
	int[]              indices;
	Point3f            center;
	
	PointShape (SceneGroup w, int t, int[] s) {
		super();
		owner   = w;
		flags   = t;
		indices = s;
	
		// Java 3D only accepts capability changes before a node is live or compiled, so they are
		// set here rather than in buildGeometry.
		setCapability(12);
		setCapability(13);
		setCapability(15);
		setPickable(false);
	}
	
	public Point3f getCenter(){
		return this.center;
	}
	
	public void buildGeometry (Point3f[] hloc) {
		
		// With no indices nothing is built, and the shape keeps whatever geometry it already had.
		if (indices == null) return;
		
		int fcount = 36;
		// polygon array
		GeometryInfo pG = new GeometryInfo (5);
		// Ten polygons with one contour each; the strip sizes sum to 18 per wedge and 36 overall,
		// which matches fcount, so the order in which spg is filled below must follow this
		// triangle, triangle, quad, quad, quad pattern.
		pG.setContourCounts(new int[] {1,1,1,1,1,1,1,1,1,1});
		pG.setStripCounts  (new int[] {3,3,4,4,4,3,3,4,4,4});
		Point3f[] spg = new Point3f[fcount];
		Point3f[] gpg = new Point3f[6];
		
		float hSize = (hloc[indices[1]].x-hloc[indices[0]].x)/2f;
		float vSize = (hloc[indices[1]].z-hloc[indices[0]].z)/2f;
		// Half the y gap between entries 2 and 0 is used as an absolute y for both wedges; for
		// example, y values of 0 and 200 give 100, so each wedge spans y 10 to 190.
		float bSize = (hloc[indices[2]].y-hloc[indices[0]].y)/2f;
		float wx, wd;
		
		int flat  = 0x10;
		int more  = 30;
		// Flag bit 0x10 moves the wedges to the other side in x: normally wx is 30 and wd is 46,
		// and with the bit set wx is -30 and wd is -14, so each wedge is 16 thick either way.
		if ((this.flags & flat) != 0)
			more = -more;
		wx   =  more;
		wd   = wx + 16;
	
		// generate peripheral coordinates	
		int n = 0;
		int xsize  = 90;
		int zsize  = xsize;
		int ymore = xsize;
		int xi, yi;
			
			// Only when both 0x10 and 0x20 are set do the two anchors swap wedges.
			if ((this.flags & 0x30) == 0x30) {
				xi = 1;
				yi = 0;
			}else{
				xi = 0;
				yi = 1;
			}
			
			// build points
			gpg[0] = new Point3f (hloc[indices[xi]].x+wx,bSize+ymore,hloc[indices[xi]].z-xsize);
			// First wedge: a triangle with its base 90 behind the anchor in z and its tip at the
			// anchor, repeated at wx and wd to form the two end caps of a prism.
			gpg[1] = new Point3f (hloc[indices[xi]].x+wx,bSize-ymore,hloc[indices[xi]].z-xsize);
			gpg[2] = new Point3f (hloc[indices[xi]].x+wx,bSize,hloc[indices[xi]].z);
	
			gpg[3] = new Point3f (hloc[indices[xi]].x+wd,bSize+ymore,hloc[indices[xi]].z-xsize);
			gpg[4] = new Point3f (hloc[indices[xi]].x+wd,bSize-ymore,hloc[indices[xi]].z-xsize);
			gpg[5] = new Point3f (hloc[indices[xi]].x+wd,bSize,hloc[indices[xi]].z);
		
			spg[n++] = gpg[0]; 
			spg[n++] = gpg[1]; 
			spg[n++] = gpg[2];	
			spg[n++] = gpg[3]; 
			spg[n++] = gpg[5]; 
			spg[n++] = gpg[4]; 
			
			spg[n++] = gpg[0];
			spg[n++] = gpg[2];
			spg[n++] = gpg[5];
			spg[n++] = gpg[3];
			
			spg[n++] = gpg[2];
			spg[n++] = gpg[1];
			spg[n++] = gpg[4];
			spg[n++] = gpg[5];
			
			spg[n++] = gpg[3];
			spg[n++] = gpg[4];
			spg[n++] = gpg[1];
			spg[n++] = gpg[0];
	
			// Second wedge mirrors the first, with its base 90 ahead of its anchor in z.
			gpg[0] = new Point3f (hloc[indices[yi]].x+wx,bSize+ymore,hloc[indices[yi]].z+zsize); //0
			gpg[1] = new Point3f (hloc[indices[yi]].x+wx,bSize     ,hloc[indices[yi]].z);		// 1
			gpg[2] = new Point3f (hloc[indices[yi]].x+wx,bSize-ymore,hloc[indices[yi]].z+zsize); // 2
			
			gpg[3] = new Point3f (hloc[indices[yi]].x+wd,bSize+ymore,hloc[indices[yi]].z+zsize); //3
			gpg[4] = new Point3f (hloc[indices[yi]].x+wd,bSize     ,hloc[indices[yi]].z);		// 4
			gpg[5] = new Point3f (hloc[indices[yi]].x+wd,bSize-ymore,hloc[indices[yi]].z+zsize); // 5 
			
			spg[n++] = gpg[0]; 
			spg[n++] = gpg[1]; 
			spg[n++] = gpg[2];	
			spg[n++] = gpg[3]; 
			spg[n++] = gpg[5]; 
			spg[n++] = gpg[4]; 
				
			spg[n++] = gpg[0]; 
			spg[n++] = gpg[3]; 
			spg[n++] = gpg[4]; 
			spg[n++] = gpg[1]; 
			
			spg[n++] = gpg[1];
			spg[n++] = gpg[4];
			spg[n++] = gpg[5];
			spg[n++] = gpg[2];
			
			spg[n++] = gpg[3];
			spg[n++] = gpg[0];
			spg[n++] = gpg[2];
			spg[n++] = gpg[5];
				
	
		// At this point n is 36, so every slot in spg is filled.
		pG.setCoordinates (spg);
		NormalGenerator ng  = new NormalGenerator();	
		ng.generateNormals (pG);
		GeometryArray ga = pG.getGeometryArray(false,false,false);	
		ga.setCapability (18);
		ga.setCapability (0);
		ga.setCapability (8);
		setGeometry      (ga);
		setAppearance    (Appearances.pointAppearance);
	}

}
