/*
 * Builds a Java 3D branch whose single Switch child holds three kinds of nodes for one module:
 * Attachment faces, Measure dimension quads and Marker shapes, each built from indices into a
 * shared point array. updatePoints rebuilds each child's geometry from that array. setMode and the
 * child mask decide which measures and markers are drawn, and rotateMeasures turns the measures
 * toward the view. Attachment faces are pick targets whose callbacks walk up to the enclosing
 * FurnitureModule, passing the face's position in the Switch as an index into
 * FurnitureModule.faceBits, and act on the mode string read from bi.
 */
package net.raltaren.system;

import java.awt.Font;
import java.util.ArrayList;
import java.util.BitSet;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Text2D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class DimensionGroup extends BranchGroup {
   private static final long serialVersionUID = 0L;
   /**
    * Holds every Attachment, Measure and Marker; this switch is the group's only direct child.
    */
   Switch switchNode;
   /**
    * One bit per switch child, and a set bit draws that child. setMode hands the same BitSet back
    * to the switch after each change.
    */
   BitSet childMask;
   /**
    * Last mode applied by setMode. A call with the value already stored does nothing, so calling
    * setMode(15) before any other call changes nothing.
    */
   int mode = 15;

   /**
    * Float constants keep the angle sums in rotateMeasures in float; the double literals used
    * there equal HALF_PI widened to double.
    */
   final static float PI = 3.14159274F;
   final static float HALF_PI = 1.57079637F;

   /**
    * n is the number of children to show from the start: bits 0 to n-1 are set. A child added at
    * index n or later has a clear bit and stays hidden until a bit is set for it.
    */
   public DimensionGroup(int n) {
      // These capabilities let children be added after the group is live, let picks report this
      // node, and let handlePick and collectMeasures call getLocalToVworld.
      setCapability(Group.ALLOW_CHILDREN_EXTEND);
      setCapability(Node.ENABLE_PICK_REPORTING);
      setCapability(Node.ALLOW_LOCAL_TO_VWORLD_READ);
      this.childMask = new BitSet(n);
      this.childMask.set(0, n, true);
      // With Switch.CHILD_MASK the BitSet rather than a single child index selects what is
      // shown.
      this.switchNode = new Switch(Switch.CHILD_MASK, this.childMask);
      this.switchNode.setCapability(Group.ALLOW_CHILDREN_READ);
      // Child reads and mask writes are needed because getChild and setChildMask are called while
      // the graph is live.
      this.switchNode.setCapability(Switch.ALLOW_SWITCH_WRITE);
      this.switchNode.setWhichChild(Switch.CHILD_MASK);
      this.addChild(this.switchNode);
   }

   /**
    * Recomputes visibility only when the mode changes. Every Marker and Measure from index 6
    * upward is hidden first, then at most one marker is shown again. Children before index 6 and
    * all Attachments keep their bits. With mode 0, no marker or measure from index 6 upward stays
    * visible.
    */
   public void setMode(int pMode) {
      if (pMode != this.mode) {
         this.mode = pMode;
         int n = this.switchNode.numChildren();

         for(int i = 6; i < n; ++i) {
            Node node = this.switchNode.getChild(i);
            if (node instanceof Marker) {
               this.childMask.set(i, false);
            } else if (node instanceof Measure) {
               this.childMask.set(i, false);
            }
         }

         if (this.mode != 0) {
            // A nonzero mode shows the marker whose code equals it; with no such marker none is shown.
            int index = this.findMarkerIndex(pMode);
            if (index >= 0)
               this.childMask.set(index, true);
         }

         // Passing the mask again makes the switch take up the changed bits.
         this.switchNode.setChildMask(this.childMask);
      }
   }

   /**
    * Scans in child order and returns the first Marker whose code equals pCode, or -1 when none
    * matches. With duplicate codes, the later markers are never found.
    */
   public int findMarkerIndex(int pCode) {
      for(int i = 0; i < this.switchNode.numChildren(); ++i) {
         Node node = this.switchNode.getChild(i);
         if (node instanceof DimensionGroup.Marker) {
            Marker marker = (Marker)node;
            if (marker.code == pCode) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * One Appearance instance is set on every Attachment, so a later change to its material or
    * colouring shows on all faces at once. Given null, a new blended appearance is built with the
    * passed transparency, where 0 is opaque and 1 fully transparent.
    */
   public void setAppearance2(Appearance appearance, float transparency) {
      if (appearance == null) {
         appearance = this.createAppearance(transparency);
      }

      for(int i = 0; i < this.switchNode.numChildren(); ++i) {
         Node node = this.switchNode.getChild(i);
         if (node instanceof DimensionGroup.Attachment) {
            DimensionGroup.Attachment shape = (DimensionGroup.Attachment)node;
            shape.setAppearance(appearance);
         }
      }

   }

   /**
    * pn is the shared point array. Each child reads only the entries its own indices name, so
    * every index it holds must be below pn.length. Children of other types are skipped.
    */
   public void updatePoints(Point3f[] pn) {
      for(int i = 0; i < this.switchNode.numChildren(); ++i) {
         Node node = this.switchNode.getChild(i);
         if (node instanceof DimensionGroup.Attachment) {
            ((Attachment)node).updateGeometry(pn);
         } else if (node instanceof DimensionGroup.Measure) {
            ((Measure)node).updateShape(pn);
         } else if (node instanceof DimensionGroup.Marker) {
            Marker marker = (Marker)node;
            marker.updateGeometry(pn);
         }
      }

   }

   /**
    * The new child's position in the switch becomes its index, which the pick callbacks pass on as
    * the face index. An attachment added as the third child (index 2) therefore maps to
    * FurnitureModule.faceBits[2].
    */
   public void addAttachment(int[] indices) {
      DimensionGroup.Attachment shape = new DimensionGroup.Attachment(this.switchNode.numChildren(), indices);
      this.switchNode.addChild(shape);
   }

   /**
    * pType is compared with the Measure axis values 1, 2 and 4 by collectMeasures (as bits) and
    * rotateMeasures (by equality).
    */
   public void addMeasure(int pType, int[] indices) {
      DimensionGroup.Measure group = new DimensionGroup.Measure(pType, indices);
      this.switchNode.addChild(group);
   }

   /**
    * pCode is the value that setMode and findMarkerIndex match against. face holds the bits
    * Marker.updateGeometry uses to place its wedges.
    */
   public void addMarker(int pCode, int face, int[] indices) {
      DimensionGroup.Marker marker = new DimensionGroup.Marker(pCode, face, indices);
      this.switchNode.addChild(marker);
   }

   /**
    * The material and colouring capabilities allow those to be replaced after the appearance is
    * live. Source-alpha blending mixes the light-blue diffuse colour with what lies behind it, in
    * proportion to the transparency.
    */
   private Appearance createAppearance(float transparency) {
      Appearance appearance = new Appearance();
      appearance.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
      appearance.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
      Material mat = new Material();
      TransparencyAttributes transAttrib = new TransparencyAttributes(TransparencyAttributes.NICEST, transparency, TransparencyAttributes.BLEND_SRC_ALPHA, TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA);
      appearance.setTransparencyAttributes(transAttrib);
      mat.setDiffuseColor(0.25F, 0.65F, 1.0F);
      mat.setShininess(30.0F);
      appearance.setMaterial(mat);
      return appearance;
   }

   /**
    * Returns false when no FurnitureModule lies above this group; otherwise the first module found
    * decides the result.
    */
   public boolean pickModel(int faceIdx, Point3d intersect) {
      // walk up the scene graph to the enclosing module
      Node parent = this;
      while (parent != null) {
         parent = parent.getParent();
         if (parent instanceof FurnitureModule) {
            // A hover over a face: the module shows its hints and the preview of a new module.
            return ((FurnitureModule)parent).hitTestKnot(FurnitureModule.faceBits[faceIdx], intersect);
         }
      }

      return false;
   }

   /**
    * Unlike pickModel, this loop does not stop at the first FurnitureModule: acceptsFace is called
    * on each module ancestor up to the root.
    */
   public void releaseModel(int faceIdx) {
      Node parent = this;
      while (parent != null) {
         parent = parent.getParent();
         if (parent instanceof FurnitureModule) {
            ((FurnitureModule)parent).acceptsFace(FurnitureModule.faceBits[faceIdx]);
         }
      }

   }

   /**
    * The action depends on the global mode, which must not be null. "DM" deletes the nearest
    * module. "CV" and "CH" ask first (confirmDivide) and, unless cancelled, apply command 3 or 12
    * to the first module collectRow returns. Any other mode passes the click to the module. A
    * non-null list must have at least one entry, because get(0) is read without a size check.
    */
   public boolean handlePick(int faceIdx, Point3d intersect) {
      Transform3D transform3d = new Transform3D();
      this.getLocalToVworld(transform3d);

      Node parent = this;
      while (parent != null) {
         parent = parent.getParent();
         if (parent instanceof FurnitureModule) {
            // The mode is read only once a module is found, and every branch returns, so only the
            // nearest module is acted on.
            String mode = bi.getCurrentMode();
            Object moduleList;
            if (mode.equals("DM")) {
               AppearanceFactory.removeElement((FurnitureModule)parent);
               return true;
            }

            if (mode.equals("CV")) {
               // Vertical division uses 3 both to collect the row and to rebuild faces; the
               // horizontal branch below uses 12. A null list makes the method return false.
               ArrayList list = AppearanceFactory.collectRow((FurnitureModule)parent, 3);
               if (list != null) {
                  FurnitureModule module = (FurnitureModule)list.get(0);
                  // Faces are rebuilt only on a positive answer; a cancel still returns true.
                  if (AppearanceFactory.confirmDivide(module, 0) > 0) {
                     AppearanceFactory.rebuildFaces(module, 3);
                  }
                  return true;
               }

               return false;
            }

            if (!mode.equals("CH")) {
               // A click on a face: the module acts on it (adds the new module, sizes, fittings).
               return ((FurnitureModule)parent).hitTestFace(FurnitureModule.faceBits[faceIdx], intersect);
            }

            // Only mode CH reaches here, and it mirrors the CV branch with command 12.
            moduleList = AppearanceFactory.collectRow((FurnitureModule)parent, 12);
            if (moduleList != null) {
               FurnitureModule module = (FurnitureModule)((ArrayList)moduleList).get(0);
               if (AppearanceFactory.confirmDivide(module, 0) > 0) {
                  AppearanceFactory.rebuildFaces(module, 12);
               }
               return true;
            }

            return false;
         }
      }

      return false;
   }

   /**
    * Adds to the caller's list each Measure whose type shares a bit with pType, so pType 5 gathers
    * both x and z measures. Each added measure gets this group's current local-to-world transform,
    * and all of them share one Transform3D instance.
    */
   public void collectMeasures(ArrayList measures, int pType) {
      // getLocalToVworld needs a live node, so a detached group adds nothing.
      if (!this.isLive()) {
         return;
      }

      Transform3D transform3d = new Transform3D();
      this.getLocalToVworld(transform3d);

      for(int i = 0; i < this.switchNode.numChildren(); ++i) {
         Node node = this.switchNode.getChild(i);
         if (node instanceof DimensionGroup.Measure) {
            Measure m = (Measure)node;
            if ((m.type & pType) != 0) {
               m.localToVworld = transform3d;
               measures.add(node);
            }
         }
      }

   }

   /**
    * Aims each measure by rebuilding its rotation and translation from the two view angles (in
    * radians) and the origin codes, then applies the stored transform to its TransformGroup. With
    * pRotate false, or with an origin pair no branch matches, the measure's previous transform is
    * applied again unchanged.
    */
   protected void rotateMeasures(float topFront, float frontRight, boolean pRotate, int originX, int originY) {
      float measureAngle = topFront + frontRight;

      for(int i = 0; i < this.switchNode.numChildren(); ++i) {
         Node node = this.switchNode.getChild(i);
         if (node instanceof DimensionGroup.Measure) {
            Measure m = (Measure)node;
            if (pRotate) {
               float angle;
               float shift;
               double d;
               if (m.type == 4) {
                  // Z measures use | on booleans, so any one of the four tests selects a branch,
                  // and the first matching branch wins. Example with both angles 0 and originX 7:
                  // shift is HALF_PI, which is positive, so angle is -HALF_PI. That is not below
                  // -HALF_PI, so the quad turns -90 degrees about z at the origin.
                  if (originX == 7 | originY == 0 | originX == 4 | originY == 1) {
                     shift = frontRight + HALF_PI;
                     angle = topFront + (shift > 0.0F ? -shift : shift);
                     d = angle < -HALF_PI ? -1.5707963705062866 : (double)angle;
                     m.transform.rotZ(d);
                     m.transform.setTranslation(new Vector3f(0.0F, 0.0F, 0.0F));
                  } else if (originX == 6 | originY == 3) {
                     shift = frontRight - HALF_PI;
                     angle = topFront + shift;
                     d = angle > HALF_PI ? 1.5707963705062866 : (double)angle;
                     m.transform.rotZ(d);
                     m.transform.setTranslation(new Vector3f(m.size.x, 0.0F, 0.0F));
                  } else if (originX == 5 | originY == 2) {
                     shift = frontRight - HALF_PI;
                     angle = topFront - shift;
                     d = angle > HALF_PI ? 1.5707963705062866 : (double)angle;
                     m.transform.rotZ(d);
                     m.transform.setTranslation(new Vector3f(m.size.x, 0.0F, 0.0F));
                  }
               } else if (m.type == 1) {
                  // X measures need both codes of a pair to match. Here shift moves frontRight
                  // back by PI toward zero. With topFront 0 and frontRight 1, shift is 1 - PI,
                  // about -2.14, so angle is about 2.14.
                  if (originX == 7 && originY == 0) {
                     shift = frontRight < 0.0F ? frontRight + PI : frontRight - PI;
                     angle = topFront + (shift < 0.0F ? -shift : shift);
                     d = angle;
                     m.transform.rotX(d);
                     m.transform.setTranslation(new Vector3f(0.0F, 0.0F, 0.0F));
                  } else if (originX == 4 && originY == 1) {
                     shift = frontRight < 0.0F ? frontRight : frontRight;
                     angle = topFront + (shift < 0.0F ? shift : -shift);
                     d = angle;
                     m.transform.rotX(d);
                     m.transform.setTranslation(new Vector3f(0.0F, 0.0F, m.size.z));
                  } else if (originX == 5 && originY == 2) {
                     shift = frontRight;
                     angle = topFront + (shift > 0.0F ? -shift : shift);
                     d = angle;
                     m.transform.rotX(d);
                     m.transform.setTranslation(new Vector3f(0.0F, 0.0F, m.size.z));
                  } else if (originX == 6 && originY == 3) {
                     shift = frontRight < 0.0F ? frontRight + PI : frontRight - PI;
                     angle = topFront + (shift > 0.0F ? shift : -shift);
                     d = angle;
                     m.transform.rotX(d);
                     m.transform.setTranslation(new Vector3f(0.0F, 0.0F, 0.0F));
                  }
               } else if (m.type == 2) {
                  // Y measures turn about y by the summed angle plus or minus HALF_PI, and move to
                  // the box corner that matches the origin pair. With measureAngle 0.3 and originX
                  // 7, angle is about 1.87 and the pivot moves to size.x.
                  if (originX == 7 && originY == 0) {
                     angle = measureAngle + HALF_PI;
                     d = angle;
                     m.transform.rotY(d);
                     m.transform.setTranslation(new Vector3f(m.size.x, 0.0F, 0.0F));
                  } else if (originX == 4 && originY == 1) {
                     angle = measureAngle - HALF_PI;
                     d = angle;
                     m.transform.rotY(d);
                     m.transform.setTranslation(new Vector3f(m.size.x, 0.0F, m.size.z));
                  } else if (originX == 5 && originY == 2) {
                     angle = measureAngle + HALF_PI;
                     d = angle;
                     m.transform.rotY(d);
                     m.transform.setTranslation(new Vector3f(0.0F, 0.0F, m.size.z));
                  } else if (originX == 6 && originY == 3) {
                     angle = measureAngle - HALF_PI;
                     d = angle;
                     m.transform.rotY(d);
                     m.transform.setTranslation(new Vector3f(0.0F, 0.0F, 0.0F));
                  }
               }
            }

            // Runs for every Measure whatever pRotate is, so each TransformGroup shows the
            // transform last stored.
            m.transformGroup.setTransform(m.transform);
         }
      }

   }

   /**
    * A face of the module, built from points in the shared array and offered as a pick target. Its
    * index is both its switch position and the face index the callbacks pass to the enclosing
    * group.
    */
   class Attachment extends Shape3D implements PickTarget {
      int index;
      int[] indices;
      /**
       * Average of the face's vertices, set by updateGeometry; null until that method has run.
       */
      Point3f center;
      boolean continuousMouse;

      Attachment(int pIndex, int[] indices) {
         this.index = pIndex;
         this.indices = indices;
         this.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
         this.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
         this.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
      }

      public Point3f getCenter() {
         return this.center;
      }

      /**
       * Builds a quad array when the number of indices is a multiple of four, so 8 indices give
       * two quads. Any other count, such as 6, gives one polygon with that many vertices. Normals
       * are generated, and intersect and coordinate reads are enabled so picking can test the new
       * geometry. A null index array leaves the old geometry and centre in place.
       */
      public void updateGeometry(Point3f[] pn) {
         if (this.indices == null) {
            return;
         }

         float x = 0.0F;
         float y = 0.0F;
         float z = 0.0F;
         int n = this.indices.length;
         GeometryInfo geometryInfo;
         if (n % 4 == 0) {
            geometryInfo = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
         } else {
            geometryInfo = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
            geometryInfo.setContourCounts(new int[]{1});
            geometryInfo.setStripCounts(new int[]{n});
         }

         Point3f[] coordinates = new Point3f[n];

         for(int i = 0; i < n; ++i) {
            // The array holds the Point3f objects taken from pn itself.
            coordinates[i] = pn[this.indices[i]];
            x += coordinates[i].x;
            y += coordinates[i].y;
            z += coordinates[i].z;
         }

         geometryInfo.setCoordinates(coordinates);
         NormalGenerator normals = new NormalGenerator();
         normals.generateNormals(geometryInfo);
         GeometryArray shape = geometryInfo.getGeometryArray(false, false, false);
         shape.setCapability(Geometry.ALLOW_INTERSECT);
         shape.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
         shape.setCapability(GeometryArray.ALLOW_COUNT_READ);
         this.setGeometry(shape);
         // The sums from the same loop give the centroid. With corners (0,0,0), (100,0,0),
         // (100,100,0) and (0,100,0), the centre is (50,50,0).
         this.center = new Point3f(x / n, y / n, z / n);
      }

      public void setContinuousMouse(boolean pContinuous) {
         this.continuousMouse = pContinuous;
      }

      @Override
      public boolean isActive() {
         // Faces take part in picking only in mode UF.
         return bi.getCurrentMode().equals("UF");
      }

      @Override
      public int indexAt(Point3d intersect) {
         // Returns 1 when the enclosing module accepted the hover, and 0 otherwise, including when
         // no module is above.
         boolean result = DimensionGroup.this.pickModel(this.index, intersect);
         return result ? 1 : 0;
      }

      @Override
      public void clear() {
         DimensionGroup.this.releaseModel(this.index);
      }

      @Override
      public boolean containsPoint(Point3d intersect) {
         return DimensionGroup.this.handlePick(this.index, intersect);
      }
   }

   /**
    * A dimension quad along one axis, kept under its own TransformGroup so rotateMeasures can turn
    * it without rebuilding its geometry.
    */
   class Measure extends BranchGroup {
      static final int AXIS_X = 1;
      static final int AXIS_Y = 2;
      static final int AXIS_Z = 4;
      /**
       * Axis value, matched against AXIS_X, AXIS_Y or AXIS_Z.
       */
      int type;
      Vector3f size;
      int[] indices;
      Shape3D shape;
      TransformGroup transformGroup = new TransformGroup();
      Transform3D transform = new Transform3D();
      /**
       * Written by collectMeasures; null until then.
       */
      Transform3D localToVworld;

      Measure(int pType, int[] indices) {
         this.type = pType;
         this.indices = indices;
         this.setPickable(false);
         this.setCapability(Group.ALLOW_CHILDREN_READ);
         this.transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
         this.transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
         // An empty Shape3D is placed under the transform group at construction.
         this.transformGroup.addChild(new Shape3D());
         this.addChild(this.transformGroup);
      }

      /**
       * Writes the quad's four corners, turned by the current transform, into pnts[startIndex] to
       * pnts[startIndex + 3]. Those entries must already hold Point3d objects, because
       * getCoordinate fills them in place. Does nothing until updateShape has built the quad.
       */
      public void transformPoints(Point3d[] pnts, int startIndex) {
         if (this.shape != null) {
            GeometryArray g = (GeometryArray)this.shape.getGeometry();

            for(int i = 0; i < 4; ++i) {
               g.getCoordinate(i, pnts[startIndex + i]);
               this.transform.transform(pnts[startIndex + i]);
            }

         }
      }

      /**
       * Returns the size component for the measure's axis: z for 4, x for 1, y for 2, and 0 for
       * any other type, including combined bits such as 3.
       */
      public float getLength() {
         if (this.type == 4) {
            return this.size.z;
         } else if (this.type == 1) {
            return this.size.x;
         } else {
            return this.type == 2 ? this.size.y : 0.0F;
         }
      }

      private Shape3D createQuad(Point3f[] pnts) {
         Shape3D shape = new Shape3D();
         shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
         GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
         geometryInfo.setCoordinates(pnts);
         NormalGenerator normals = new NormalGenerator();
         normals.generateNormals(geometryInfo);
         GeometryArray g = geometryInfo.getGeometryArray(false, false, false);
         g.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
         g.setCapability(GeometryArray.ALLOW_COUNT_READ);
         shape.setGeometry(g);
         return shape;
      }

      /**
       * Text2D supplies the text geometry and appearance, which are moved onto an OrientedShape3D
       * so the label keeps a constant size on screen without turning toward the viewer. The group
       * offsets it by a fixed translation.
       */
      private TransformGroup createLabel(String label) {
         Text2D t2d = new Text2D(label, new Color3f(0.2F, 0.2F, 0.2F), "Helvetica", 16, Font.PLAIN);
         OrientedShape3D textShape = new OrientedShape3D();
         textShape.setAlignmentMode(OrientedShape3D.ROTATE_NONE);
         textShape.setConstantScaleEnable(true);
         textShape.setGeometry(t2d.getGeometry());
         textShape.setAppearance(t2d.getAppearance());
         Transform3D transform = new Transform3D();
         transform.setTranslation(new Vector3f(345.0F, 360.0F, 360.0F));
         TransformGroup textGroup = new TransformGroup(transform);
         textGroup.addChild(textShape);
         return textGroup;
      }

      /**
       * Expects at least four indices: p1 lies along z from p0, p2 along x and p3 along y, and
       * these give size. The quad joins p0 and the far point on the measured axis with copies
       * lowered by 180. For a z measure with p0 (0,0,0) and p1 (0,0,500), the corners are (0,0,0),
       * (0,-180,0), (0,0,500) and (0,-180,500), and size.z is 500.
       */
      public void updateShape(Point3f[] pn) {
         if (this.indices == null) {
            return;
         }

         int n = 4;
         int offset = 180;
         Point3f[] pts = new Point3f[n];
         Point3f p0 = pn[this.indices[0]];
         Point3f p1 = pn[this.indices[1]];
         Point3f p2 = pn[this.indices[2]];
         Point3f p3 = pn[this.indices[3]];
         this.size = new Vector3f(p2.x - p0.x, p3.y - p0.y, p1.z - p0.z);
         if (this.type == 4) {
            pts[0] = p0;
            pts[1] = new Point3f(p0.x, p0.y - offset, p0.z);
            pts[2] = p1;
            pts[3] = new Point3f(p1.x, p1.y - offset, p1.z);
            this.shape = this.createQuad(pts);
         } else if (this.type == 1) {
            pts[0] = p0;
            pts[1] = new Point3f(p0.x, p0.y - offset, p0.z);
            pts[2] = p2;
            pts[3] = new Point3f(p2.x, p2.y - offset, p2.z);
            this.shape = this.createQuad(pts);
         } else if (this.type == 2) {
            pts[0] = p0;
            pts[1] = new Point3f(p0.x, p0.y, p0.z - offset);
            pts[2] = p3;
            pts[3] = new Point3f(p3.x, p3.y, p3.z - offset);
            this.shape = this.createQuad(pts);
         }

      }
   }

   /**
    * Indicator shape that setMode shows when its code matches the mode; it is never pickable.
    */
   class Marker extends Shape3D {
      int code;
      int face;
      int[] indices;
      Point3f center;

      Marker(int pCode, int face, int[] indices) {
         this.code = pCode;
         this.face = face;
         this.indices = indices;
         this.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
         this.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
         this.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
         this.setPickable(false);
         this.setAppearance(AppearanceFactory.MARKER_APPEARANCE);
      }

      public Point3f getCenter() {
         return this.center;
      }

      /**
       * Codes 512 and 256 build a thin slab from the eight corner points pn[0] to pn[7], replacing
       * indices with the six faces of that box. Other codes build two wedges at the points named
       * by indices.
       */
      public void updateGeometry(Point3f[] pn) {
         if (this.code == 512 || this.code == 256) {
            // box from the eight corner points, pulled inwards along y or z
            float x = 0.0F;
            float y = 0.0F;
            float z = 0.0F;
            float midz = (pn[1].z - pn[0].z) / 2.0F;
            float midy = (pn[4].y - pn[0].y) / 2.0F;
            this.indices = new int[]{0, 3, 2, 1, 4, 5, 6, 7, 0, 4, 7, 3, 1, 2, 6, 5, 0, 1, 5, 4, 2, 3, 7, 6};
            int n = this.indices.length;
            GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
            Point3f[] coordinates = new Point3f[n];

            for(int i = 0; i < n; ++i) {
               x = pn[this.indices[i]].x;
               // Each y is moved toward midy, stopping 10 short of it. With pn[0].y 0 and pn[4].y
               // 100, midy is 50, so y 0 becomes 40 and y 100 becomes 60, giving a slab 20 thick.
               // Code 512 does the same in z.
               y = this.code == 256 ? (pn[this.indices[i]].y < midy ? pn[this.indices[i]].y + (midy - 10.0F) : pn[this.indices[i]].y - (midy - 10.0F)) : pn[this.indices[i]].y;
               z = this.code == 512 ? (pn[this.indices[i]].z < midz ? pn[this.indices[i]].z + (midz - 10.0F) : pn[this.indices[i]].z - (midz - 10.0F)) : pn[this.indices[i]].z;
               coordinates[i] = new Point3f(x, y, z);
            }

            geometryInfo.setCoordinates(coordinates);
            NormalGenerator normals = new NormalGenerator();
            normals.generateNormals(geometryInfo);
            GeometryArray shape = geometryInfo.getGeometryArray(false, false, false);
            shape.setCapability(Geometry.ALLOW_INTERSECT);
            shape.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
            shape.setCapability(GeometryArray.ALLOW_COUNT_READ);
            this.setGeometry(shape);
         } else {
            if (this.indices == null) {
               return;
            }

            // Ten polygons: the strip counts 3,3,4,4,4 twice sum to 36. Each point gets one
            // triangular prism made of two triangles and three quads.
            int vertexCount = 36;
            GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
            geometryInfo.setContourCounts(new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
            geometryInfo.setStripCounts(new int[]{3, 3, 4, 4, 4, 3, 3, 4, 4, 4});
            Point3f[] coordinates = new Point3f[vertexCount];
            float rx = (pn[this.indices[1]].x - pn[this.indices[0]].x) / 2.0F;
            float rz = (pn[this.indices[1]].z - pn[this.indices[0]].z) / 2.0F;
            // ry is half the y span from indices[0] to indices[2], and it is used directly as a y
            // coordinate.
            float ry = (pn[this.indices[2]].y - pn[this.indices[0]].y) / 2.0F;
            int s = 90;
            // Wedges stand 30 off the point in x, toward -x when face bit 16 is set, and are 16
            // thick: from x+30 to x+46, or from x-30 to x-14.
            int w = (this.face & 16) != 0 ? -30 : 30;
            int t = w + 16;
            int ai = 0;
            Point3f[] pts = new Point3f[6];
            int j;
            int k;
            // With both bits 16 and 32 set, the two points trade wedges.
            if ((this.face & 48) == 48) {
               j = 1;
               k = 0;
            } else {
               j = 0;
               k = 1;
            }

            // First wedge: its tip is at y ry and the point's z, and its base is 180 tall (ry±90),
            // set 90 back in -z.
            pts[0] = new Point3f(pn[this.indices[j]].x + w, ry + s, pn[this.indices[j]].z - s);
            pts[1] = new Point3f(pn[this.indices[j]].x + w, ry - s, pn[this.indices[j]].z - s);
            pts[2] = new Point3f(pn[this.indices[j]].x + w, ry, pn[this.indices[j]].z);
            pts[3] = new Point3f(pn[this.indices[j]].x + t, ry + s, pn[this.indices[j]].z - s);
            pts[4] = new Point3f(pn[this.indices[j]].x + t, ry - s, pn[this.indices[j]].z - s);
            pts[5] = new Point3f(pn[this.indices[j]].x + t, ry, pn[this.indices[j]].z);
            coordinates[ai++] = pts[0];
            coordinates[ai++] = pts[1];
            coordinates[ai++] = pts[2];
            coordinates[ai++] = pts[3];
            coordinates[ai++] = pts[5];
            coordinates[ai++] = pts[4];
            coordinates[ai++] = pts[0];
            coordinates[ai++] = pts[2];
            coordinates[ai++] = pts[5];
            coordinates[ai++] = pts[3];
            coordinates[ai++] = pts[2];
            coordinates[ai++] = pts[1];
            coordinates[ai++] = pts[4];
            coordinates[ai++] = pts[5];
            coordinates[ai++] = pts[3];
            coordinates[ai++] = pts[4];
            coordinates[ai++] = pts[1];
            coordinates[ai++] = pts[0];
            // The second wedge mirrors the first, with its base 90 forward in +z.
            pts[0] = new Point3f(pn[this.indices[k]].x + w, ry + s, pn[this.indices[k]].z + s);
            pts[1] = new Point3f(pn[this.indices[k]].x + w, ry, pn[this.indices[k]].z);
            pts[2] = new Point3f(pn[this.indices[k]].x + w, ry - s, pn[this.indices[k]].z + s);
            pts[3] = new Point3f(pn[this.indices[k]].x + t, ry + s, pn[this.indices[k]].z + s);
            pts[4] = new Point3f(pn[this.indices[k]].x + t, ry, pn[this.indices[k]].z);
            pts[5] = new Point3f(pn[this.indices[k]].x + t, ry - s, pn[this.indices[k]].z + s);
            coordinates[ai++] = pts[0];
            coordinates[ai++] = pts[1];
            coordinates[ai++] = pts[2];
            coordinates[ai++] = pts[3];
            coordinates[ai++] = pts[5];
            coordinates[ai++] = pts[4];
            coordinates[ai++] = pts[0];
            coordinates[ai++] = pts[3];
            coordinates[ai++] = pts[4];
            coordinates[ai++] = pts[1];
            coordinates[ai++] = pts[1];
            coordinates[ai++] = pts[4];
            coordinates[ai++] = pts[5];
            coordinates[ai++] = pts[2];
            coordinates[ai++] = pts[3];
            coordinates[ai++] = pts[0];
            coordinates[ai++] = pts[2];
            coordinates[ai++] = pts[5];
            geometryInfo.setCoordinates(coordinates);
            NormalGenerator normals = new NormalGenerator();
            normals.generateNormals(geometryInfo);
            GeometryArray shape = geometryInfo.getGeometryArray(false, false, false);
            shape.setCapability(Geometry.ALLOW_INTERSECT);
            shape.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
            shape.setCapability(GeometryArray.ALLOW_COUNT_READ);
            this.setGeometry(shape);
            // These wedges switch to the alternate marker appearance; the slab keeps the
            // appearance set in the constructor.
            this.setAppearance(AppearanceFactory.MARKER_APPEARANCE_ALT);
         }

      }
   }
}
