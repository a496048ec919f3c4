/*
 * Models a left- or right-hand corner base cabinet: the suffix mirrors its switch geometry, drawer
 * placement, floor outline and point adjustments. clearSelection builds a three-slot switch group.
 * selectCM toggles one slot, either adding drawers and the option or removing matching drawers and
 * the option. addOption and removeOption keep KD options in the option list and rebuild geometry,
 * and they forward PB0301 to sub-parts. Names and keys come from width, depth, appearance, suffix
 * and option flags, and are cached after their first build.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Node;
import org.jogamp.vecmath.Point3f;

public class CornerBaseCabinet extends ShapeNode implements Externalizable, SelectionEditor {
   private static final long serialVersionUID = 0L;
   static final String LEFT = "L";
   static final String RIGHT = "R";
   /**
    * Lowest level for the graph; restoreState raises any smaller level to this value.
    */
   protected int minLevel = 2;

   /**
    * Three switch slots with mask bits 1, 2 and 4, created by clearSelection; selectCM's index
    * addresses these slots.
    */
   protected OptionSwitchGroup fittings;

   public CornerBaseCabinet() {
      super();
   }

   /**
    * Width, depth and the normalized suffix are set before initGraph, because clearSelection sizes
    * the switch group from them and picks the hand from the suffix.
    */
   public CornerBaseCabinet(float width, float depth, int ap, String suffix) {
      super();
      locked = true;
      this.width = width;
      this.depth = depth;
      appearanceId = ap;

      setSuffix(transformString(suffix), null);
      initGraph(minLevel);
      rebuildGeometry();
   }
   
   @Override
   protected void initGraph(int height) {
      super.initGraph(height);
      // Each graph build adds a new switch group to shapeGroup through clearSelection.
      clearSelection();
   }

   /**
    * Any suffix other than LEFT uses right-hand geometry. Example: a left cabinet gets slots built
    * from CMBE_L001, CMBE_L010 and CMBE_L100, with KD flags 1, 2 and 4.
    */
   @Override
   public void clearSelection() {
      fittings = new OptionSwitchGroup(3, width, depth);
      shapeGroup.addChild(fittings);
      // build switches boxes
      String sign = suffix == LEFT ? "BE_L" : "BE_R";
      OptionKD kd = new OptionKD(1, 1, 0, 0, 0);
      fittings.placeOptionWithGeometry(0, kd, Appearances.createGeometry("CM" + sign + "001", 7, this));
      kd = new OptionKD(2, 2, 0, 0, 0);
      fittings.placeOptionWithGeometry(1, kd, Appearances.createGeometry("CM" + sign + "010", 7, this));
      kd = new OptionKD(4, 4, 0, 0, 0);
      fittings.placeOptionWithGeometry(2, kd, Appearances.createGeometry("CM" + sign + "100", 7, this));
   }
   
   /**
    * Example: width 100 and depth 200 pass the sum test at 300 but fail the depth test, so mask 0
    * hides all switches.
    */
   @Override
   public void setSelectedIndex(int selectionMask) {
      // show the switches only if width plus depth is at least 270 and depth is at least 218
      if ((selectionMask & 1) != 0 && !((width + depth) < 270) && !(depth < 218)) {
         fittings.setSelectionMask(7);
      } else {
         fittings.setSelectionMask(0);
      }
   }
   
   /**
    * The slot state is read before it is flipped. If the slot was on, the drawers for its type are
    * added, but only when the code contains K, and the option is added. If it was off, each drawer
    * matching the type, height 1, depthOffset and lift is removed, and so is the option.
    */
   @Override
   public void selectCM(int index, String code, CompoundEdit edit) {
      super.selectCM(index, code, edit);
      int k = code.contains("K") ? 1 : 0;
      OptionCM cm = fittings.options[index];
      int type = cm.flags;
      float dz = cm.offsetX, dy = cm.offsetY;
      boolean on = fittings.isOptionOn(index);
      fittings.setOptionSelected(index, !on);
      if (on) {
         if ((k & 1) != 0) {
            if (type == 1) {
               Drawer drawer = new Drawer(type, 1);
               float width1 = 22.0f;
               float depth1 = 34.0f;
               drawer.setRotationDegrees(0, suffix == LEFT ? 180 : 45, 0);
               // Example: a left hand with width and depth 600 puts this drawer at z = -(600 -
               // 39.5) = -560.5.
               drawer.setTranslation(suffix == LEFT ? 0 : -width1, 8, suffix == LEFT? -((this.width + this.depth)/2 - 39.5f) : this.width/2 - depth1);
               if (Appearances.getMaterial() == 2577)
                  drawer.addOption(Appearances.drawerOption, null);
               addC(drawer, null);
            } else if (type == 2) {
               Drawer drawer = new Drawer(type, 1);
               float width1 = 22.0f;
               float depth1 = 34.0f;
               drawer.setRotationDegrees(0, suffix == LEFT ? -45 : 180, 0);
               drawer.setTranslation(suffix == LEFT? width1 : 0, 8, suffix == LEFT ? this.width / 2 - depth1 : -((this.width + this.depth)/2 - 39.5f));
               if (Appearances.getMaterial() == 2577)
                  drawer.addOption(Appearances.drawerOption, null);
               addC(drawer, null);
            } else if (type == 4) {
               // Type 4 adds two drawers 63 apart on z, the second turned 180 degrees. Example:
               // width and depth 600 give dx 189 for left, -189 for right, and dz1 = 906/2 - 600 =
               // -147.
               float dx = suffix == LEFT? this.depth/2 - 111: -(this.depth/2 - 111);
               float dz1 = (width + this.depth/2 + 6)/2 - (width + this.depth)/2;
               Drawer drawer = new Drawer(type, dz, dy, 1);

               drawer.setTranslation(dx, 8, dz1 - 31.5f);
               if (Appearances.getMaterial() == 2577)
                  drawer.addOption(Appearances.drawerOption, null);
               addC(drawer, null);
               drawer = new Drawer(type, dz, dy, 1);
               drawer.setRotationDegrees(0, 180, 0);
               drawer.setTranslation(dx, 8, dz1 + 31.5f);
               if (Appearances.getMaterial() == 2577)
                  drawer.addOption(Appearances.drawerOption, null);
               addC(drawer, null);
            }
         }
         addOption(cm, edit);
      } else {
         // remove drawer(s), if any, and option
         if (subGroup != null) {
            Iterator<?> it = subGroup.getAllChildren();
            while (it.hasNext()) {
               Object obj = it.next();
               if (obj instanceof Drawer && ((Drawer)obj).widthUnits == type && ((Drawer)obj).heightUnits == 1 
                        && ((Drawer)obj).depthOffset == dz && ((Drawer)obj).lift == dy) {
                  removeC((Drawer)obj, null);
               }
            }
         }
         removeOption(cm, edit);
      }
   }
   
   /**
    * Always clears existing FloorShape children; a new quadrilateral is added only when dir has
    * bit 0 set and the suffix is L or R.
    */
   @Override
   public void onTick(float y, int dir) {
      // remove existing floor shapes
      Iterator<?> it = shapeGroup.getAllChildren();
      while (it.hasNext()) {
         Object obj = it.next();
         if (obj instanceof FloorShape) {
            shapeGroup.removeChild((Node)obj);
         }
      }
      if ((dir & 1) != 0) {
         // y is cast before dividing, so y = 105 gives dy 10.
         int dy = (int)y/10;
         Point3f p1,p2,p3,p4;
         // Example: depth 600, width 600 and dy 10 give x1 290, z2 590 and z1 10; the left hand
         // puts the short edge at +x and the right hand puts it at -x.
         float x1 = this.depth/2 - dy;
         float z2 = (width + this.depth)/2 - dy;
         float z1 = (width - this.depth)/2 + dy;
         float y1 = height/2 - y;
         if (suffix == "L") {
            p1 = new Point3f(-x1, y1, -z2);
            p2 = new Point3f(x1, y1, -z2);
            p3 = new Point3f(x1, y1, z1);
            p4 = new Point3f(-x1, y1, z2);
            shapeGroup.addChild(new FloorShape(new Point3f[] {p1, p2, p3, p4}));
            
         } else if (suffix == "R") {
            p1 = new Point3f(-x1, y1, -z2);
            p2 = new Point3f(x1, y1, -z2);
            p3 = new Point3f(x1, y1, z2);
            p4 = new Point3f(-x1, y1, z1);
            shapeGroup.addChild(new FloorShape(new Point3f[] {p1, p2, p3, p4}));
         }
      }
   }

   /**
    * Adds KD options to the option list and rebuilds the geometry;
    * PB0301 is also passed on to all sub-parts.
    */
   @Override
   public void addOption(Option opt, CompoundEdit edit) {
      String k = opt.getCode();
      if (k.startsWith("KD")) {
         if (options == null) {
            options = new ArrayList<>();
         }
         if (!options.contains(opt)) {
            options.add(opt);
            rebuildGeometry();
            super.addOption(opt, edit);
         }

      } else if (k.equals("PB0301") && subGroup != null) {
         Iterator<?> it = subGroup.getAllChildren();
         while (it.hasNext()) {
            ((ShapeNode)it.next()).addOption(opt, edit);
         }
         super.addOption(opt, edit);
      }
   }

   /**
    * Removes entries equal to opt and rebuilds the geometry for each removal. super.removeOption
    * runs whenever the list exists, even if nothing matched.
    */
   @Override
   public void removeOption(Option opt, CompoundEdit edit) {
      String k = opt.getCode();
      if (k.startsWith("KD")) {
         if (options != null) {
            for (int i = 0; i < options.size(); i++) {
               Option opt1 = options.get(i);
               if (opt1.equals(opt)) {
                  options.remove(opt1);
                  rebuildGeometry();
               }
            }
            super.removeOption(opt, edit);
         }

      } else if (k.equals("PB0301") && subGroup != null) {
         Iterator<?> it = subGroup.getAllChildren();
         while (it.hasNext()) {
            ((ShapeNode)it.next()).removeOption(opt, edit);
         }
         super.removeOption(opt, edit);
      }
   }

   /**
    * Returns the literals themselves, which are the same interned objects as LEFT and RIGHT, so
    * the == comparisons elsewhere hold even for an equal but distinct input string; null and other
    * strings pass through.
    */
   @Override
   protected String transformString(String str) {
      if (str != null) {
         if (str.equals(LEFT)) {
            return "L";
         } else if (str.equals(RIGHT)) {
            return "R";
         }
      }
      return str;
   }

   @Override
   public void setAppearance(int ap, int mask, CompoundEdit edit) {
      // skip when bit 0 is set, unless bit 1 is set as well and the appearance has bit 1 or 2 set
      if ((mask & 1) == 1 && ((mask & 2)== 0 || (ap & 6) == 0))
         return;

      super.setAppearance(ap, mask, edit);
   }

   /**
    * Example: a right hand with flags 5 gives BE_RKD101, index 1 gives BE_RKD101_1, and flags 0
    * give BE_R; %3s pads to at least three digits.
    */
   @Override
   public String getShapeName(int i) {
      String sign = suffix == LEFT ? "BE_L" : "BE_R";
      int f = getOptionFlags();
      if (f != 0) {
         String s = Integer.toBinaryString(f);
         sign += "KD" + String.format("%3s", s).replace(' ', '0');
      } 
      if (i > 0)
         sign += "_" + i;
      return sign;
   }

   @Override
   public void onList(ArrayList plist, int fc) {
      // dx0 is half the depth excess over 210 and dz0 is half of width plus depth over 720.
      // Example: depth 410 gives dx0 100, and width and depth 600 give dz0 240.
      float dx0 = (depth - 210)/2;
      float dz0 = (width + depth - 720)/2;
      for (int i = 0; i < plist.size(); i++) {
         Point3f pt = (Point3f) plist.get(i);
         float x = 0, z = 0;

         if (pt.x > 70) {
            x += dx0;
         } else if (pt.x < -70) {
            x -= dx0;
         }
         // This reduces to width/2 + x - 267 for the left hand and width/2 - x - 267 for the
         // right, where x is the outward shift just chosen. Example: width 600 and dx0 100 give
         // 133 on the left.
         if (pt.z > 80) {
            if (suffix == LEFT)
               z += width/2 + (pt.x + x) - (255 + pt.x) - 12;
            else
               z += width/2 - (pt.x + x) - (255 - pt.x) - 12;
         } else if (pt.z < -80) {
            z -= dz0;
         } else {
            // Same dx and dz as the type-4 drawer placement in selectCM, so central points follow
            // those drawers.
            float dx = depth/2 - 111;
            float dz = (width + depth/2 + 6)/2 - (width + depth)/2;
            if (suffix == LEFT) {
               x += dx;
               z += dz;
            } else {
               x -= dx;
               z += dz;
            }
         }
         // Shifts are gathered in x and z and applied once, so every test above reads the unmoved
         // point.
         pt.x += x;
         pt.z += z;
      }
   }
   
   @Override
   public String getLocalizedName(Locale lc) {
      // Built on the first call and reused afterwards, whatever locale is passed.
      if (cachedHash == null) {
         ResourceBundle rb = ResourceBundle.getBundle("AT", lc);
         StringBuilder sb = new StringBuilder();
         try {
            sb.append(rb.getString("TYPE.BE")).append('-').append("B2");
            // Width is rounded to one decimal and printed as a float, so 812.5 shows as 812.5 and
            // 600 shows as 600.0.
            float rw = Math.round(this.width * 10)/10f;
            sb.append('-').append(rw)
                     .append('/').append((int)depth)
                     .append('-').append(rb.getString("MATERIAL."+System180.materialCode(appearanceId)));
            if (suffix != null) {
               sb.append('-').append(rb.getString("SUFFIX."+suffix));
            }

         } catch (MissingResourceException mre) {
            // ignore
         }
         cachedHash = sb.toString();
      }
      return cachedHash;
   }

   @Override
   public String getBaseKey() {
      if (cachedKey == null) {
         StringBuilder nm = new StringBuilder("BE");
         int iw = (int)width;
         nm.append(padToFourDigits(iw));
         if (width != iw) {
            // Example: width 812.5 and depth 600 give 14125 - 14120 = 5 after the dot.
            nm.append('.').append((int)((width + depth)*10) - (iw + (int)depth)*10);
         }
         nm.append(padToFourDigits(depth));

         padTo(nm, 14);

         nm.append(System180.materialCode(appearanceId));
         if (suffix != null) {
            nm.append(suffix);
         }
         cachedKey = nm.toString();
      }
      return cachedKey;
   }

   @Override
   protected void restoreState(HashMap regs, int level) {
      // After the base state is restored with at least minLevel, the option flags are pushed into
      // the switch group so its toggles match the restored options.
      super.restoreState(regs, Math.max(level, minLevel));
      int mask = getOptionFlags();
      fittings.applySelectionMask(mask);
   }
   
}
