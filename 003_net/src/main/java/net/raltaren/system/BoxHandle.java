/*
 * Builds the geometry of one editing handle for a box model as a non-pickable Shape3D. The
 * constructor stores the handle mode, flag bits and vertex indices. buildGeometry must then be
 * called with the model's current vertex positions before the shape has any geometry, and called
 * again whenever those positions change. Modes other than 256 and 512 produce two 16-unit-thick
 * triangular prisms placed at two box vertices, while 256 and 512 produce a thin copy of the box
 * squashed along y or z.
 */
package net.raltaren.system;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.Point3f;

/**
 *  This class represents one handle shape of a box, built from the vertex positions of the model
 */
class BoxHandle extends Shape3D{
  
  
  int mode; // handle type; 256 and 512 are the expand handles, all others are rotation handles
  /**
   * Bit 0x10 moves the rotation handle to the negative x side of its vertices, and setting both
   * 0x10 and 0x20 swaps the two placement vertices.
   */
  int flags;
  /**
   * For rotation handles, entries 0 and 1 pick the vertices the prisms sit on, and entries 0 and 2
   * give the height; the expand branch replaces this array.
   */
  int[] indices; // vertex indices used to place the handle
  
  final ModelBranch owner; // the parent
  Point3f position;
  
  BoxHandle(ModelBranch owner, int mode, int flags, int[] indices){
    this.owner = owner;
    this.mode = mode;
    this.flags = flags;
    this.indices = indices;
    this.setCapability(12);
    this.setCapability(13);    
    this.setCapability(15);
    this.setPickable(false);  
    this.setAppearance(Appearances.defaultAppearance);
  }
  
  public Point3f getPosition(){
    return position;
  }
  
  /**
   *  This builds the actual Shape3D object with custom geometry, based on the current vertex
   *  positions of the underlying model.
   */    
  public void buildGeometry(Point3f[] vertexPos){

    float cy, cz;
    float ix, iy, iz;

    if((mode != 512)&&(mode != 256))
    { if(indices==null) return;
      GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
      // Ten single-contour polygons, two triangle caps and three quad sides per prism, make 18
      // vertices per prism and 36 in total.
      int[] sc= {3,3,4,4,4,3,3,4,4,4};
      int[] cc= {1,1,1,1,1,1,1,1,1,1};
      gi.setContourCounts(cc);
      gi.setStripCounts(sc);
    
      Point3f vertCoords[] = new Point3f[36];
      float dx = (vertexPos[indices[1]].x-vertexPos[indices[0]].x)/2.0f;
      float dz = (vertexPos[indices[1]].z-vertexPos[indices[0]].z)/2.0f;
      // Half the y difference between the first and third indexed vertices; both prisms span dy-d
      // to dy+d in y, using this value alone.
      float dy = (vertexPos[indices[2]].y-vertexPos[indices[0]].y)/2.0f;
      int d = 90;
      int l = 30;
      if( (flags & 0x10) != 0 ){
        // Example: with 0x10 set, l=-30 and l2=-14, so the prism keeps its 16-unit thickness but
        // lies on the other side of the vertex.
        l = -l;
      }
      int l2 = l+16; // handle thickness of 16 along x
      int i=0;
      Point3f[] v = new Point3f[6];
      int vert1, vert2;
      if( (flags & 0x30) == 0x30){
        // swap the two vertices the handle parts are placed at
        vert1 = 1; 
        vert2 = 0;
      }else{
        vert1 = 0; 
        vert2 = 1;
      }
      // First prism: the triangle's apex sits at the vertex's z, and its base lies 90 units
      // towards -z and spans 180 in y.
      v[0] = new Point3f(vertexPos[indices[vert1]].x+l, (dy+d), vertexPos[indices[vert1]].z-d);
      v[1] = new Point3f(vertexPos[indices[vert1]].x+l, (dy-d), vertexPos[indices[vert1]].z-d);
      v[2] = new Point3f(vertexPos[indices[vert1]].x+l, (dy), vertexPos[indices[vert1]].z);
      v[3] = new Point3f(vertexPos[indices[vert1]].x+l2, (dy+d), vertexPos[indices[vert1]].z-d);
      v[4] = new Point3f(vertexPos[indices[vert1]].x+l2, (dy-d), vertexPos[indices[vert1]].z-d);
      v[5] = new Point3f(vertexPos[indices[vert1]].x+l2, (dy), vertexPos[indices[vert1]].z);
    
      vertCoords[i++] = v[0];
      vertCoords[i++] = v[1];
      vertCoords[i++] = v[2];
      vertCoords[i++] = v[3];
      // The far cap is listed in the reverse order of the near cap, so the two caps get
      // opposite-facing normals.
      vertCoords[i++] = v[5];
      vertCoords[i++] = v[4];
      vertCoords[i++] = v[0];
      vertCoords[i++] = v[2];
      vertCoords[i++] = v[5];
      vertCoords[i++] = v[3];
      vertCoords[i++] = v[2];
      vertCoords[i++] = v[1];
      vertCoords[i++] = v[4];
      vertCoords[i++] = v[5];
      vertCoords[i++] = v[3];
      vertCoords[i++] = v[4];
      vertCoords[i++] = v[1];
      vertCoords[i++] = v[0];
    
      // The second prism mirrors the first, with its base lying 90 units towards +z from the other
      // vertex.
      v[0] = new Point3f(vertexPos[indices[vert2]].x+l, (dy+d), vertexPos[indices[vert2]].z+d);
      v[1] = new Point3f(vertexPos[indices[vert2]].x+l, (dy), vertexPos[indices[vert2]].z);    
      v[2] = new Point3f(vertexPos[indices[vert2]].x+l, (dy-d), vertexPos[indices[vert2]].z+d);
      v[3] = new Point3f(vertexPos[indices[vert2]].x+l2, (dy+d), vertexPos[indices[vert2]].z+d);
      v[4] = new Point3f(vertexPos[indices[vert2]].x+l2, (dy), vertexPos[indices[vert2]].z);
      v[5] = new Point3f(vertexPos[indices[vert2]].x+l2, (dy-d), vertexPos[indices[vert2]].z+d);
    
      vertCoords[i++] = v[0];
      vertCoords[i++] = v[1];
      vertCoords[i++] = v[2];
      vertCoords[i++] = v[3];
      vertCoords[i++] = v[5];
      vertCoords[i++] = v[4];
      vertCoords[i++] = v[0];
      vertCoords[i++] = v[3];
      vertCoords[i++] = v[4];
      vertCoords[i++] = v[1];
      vertCoords[i++] = v[1];
      vertCoords[i++] = v[4];
      vertCoords[i++] = v[5];
      vertCoords[i++] = v[2];
      vertCoords[i++] = v[3];
      vertCoords[i++] = v[0];
      vertCoords[i++] = v[2];
      vertCoords[i++] = v[5];
    
      // All 36 slots must be filled by this point to match the strip counts.
      gi.setCoordinates(vertCoords);
      (new NormalGenerator()).generateNormals(gi);  
      GeometryArray geometry = gi.getGeometryArray(false, false,false);
      geometry.setCapability(18);
      geometry.setCapability(0);
      geometry.setCapability(8);
      this.setGeometry(geometry);
      // The appearance changes only here, so expand handles keep the one set in the constructor or
      // by an earlier build.
      this.setAppearance(Appearances.handleAppearance);
    
    } else
    { ix = 0.0f;
      iy = 0.0f;
      iz = 0.0f;
      // Half extents come from corners 0-1 (z) and 0-4 (y); this branch reads vertexPos[0..7]
      // directly, so it needs at least eight entries.
      cz = (vertexPos[1].z - vertexPos[0].z)/2.0f;
      cy = (vertexPos[4].y - vertexPos[0].y)/2.0f;
      
      // Six quads of four corners cover every face of the eight-corner box.
      indices = new int[]{0,3,2,1,   4,5,6,7,  0,4,7,3,  1,2,6,5,  0,1,5,4,  2,3,7,6};
      int len = indices.length;
      GeometryInfo gi = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
      Point3f vertCoords4[] = new Point3f[len];
      for(int i=0; i< len;i++)
      { ix = vertexPos[indices[i]].x;
        // Mode 256 pulls each corner towards cy by cy-10; for example, y0=0 and y4=100 give cy=50,
        // so y=0 becomes 40 and y=100 becomes 60, a slab 20 thick.
        if(mode != 256) {iy = vertexPos[indices[i]].y; } else if( vertexPos[indices[i]].y < cy) {iy = vertexPos[indices[i]].y + (cy -10.0f);} else { iy = vertexPos[indices[i]].y - (cy -10.0f); };
        // Mode 512 applies the same squeeze along z, using cz.
        if(mode != 512) {iz = vertexPos[indices[i]].z; } else if( vertexPos[indices[i]].z < cz) {iz = vertexPos[indices[i]].z + (cz -10.0f);} else { iz = vertexPos[indices[i]].z - (cz -10.0f); };
        vertCoords4[i] = new Point3f(ix,iy,iz);
      }
      gi.setCoordinates(vertCoords4);
      (new NormalGenerator()).generateNormals(gi);  
      GeometryArray geometry4 = gi.getGeometryArray(false, false,false);
      geometry4.setCapability(18);
      geometry4.setCapability(0);
      geometry4.setCapability(8);
      this.setGeometry(geometry4);
    }

  };

}
