package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * This class represents a swing door part.
 */
public class AT extends Component2 implements Externalizable, Describable {
   private static final long serialVersionUID = 0L;

   protected int mode = 0x0004;

   /** A suffix value of "L" indicates that this door is hinged to the left side. */
   static final String LEFT = "L";

   /** A suffix value of "R" indicates that this door is hinged to the right side. */
   static final String RIGHT = "R";

   /** A suffix value of "LR" indicates that this is a double-winged door. */
   static final String BOTH = "LR";  // NLS - not user-interface string

   /** A flag used to distinguish between single and double winged doors. */
   protected boolean doubleWinged = false;

   /** A value of 300 corresponds to a depth of 340, 400 to 430, and 550 to 600. */
   protected int sizeClass = 300;

   /** Set when the command options contain "L"; such doors get <code>H3</code> grips. */
   protected boolean leftHinged;

   /** Set when the command options contain "2". */
   protected boolean compact;

   protected int spare;

   /** Public default constructor. */
   public AT() { }

   /**
    * Creates a new <code>AT</code> with specified attributes.
    *
    * @param widthArg the door width
    * @param heightArg the door height
    * @param depthArg the door depth
    * @param rotationArg the door's rotation
    * @param translationArg the door's translation
    * @param appearanceArg the door's appearance code
    */
   public AT(float widthArg, float heightArg, float depthArg,
             AxisAngle4f rotationArg, Vector3f translationArg, int appearanceArg) {
      locked = true;
      width = widthArg;
      height = heightArg;
      depth = depthArg;
      rotation = rotationArg;
      translation = translationArg;
      appearanceCode = appearanceArg;

      initGroups(mode);
      if (rotationArg != null) transform.setRotation(rotationArg);
      if (translationArg != null) transform.setTranslation(translationArg);
      transformGroup.setTransform(transform);
   }

   /** Adds an <code>Option</code> to the <code>AT</code>. */
   @Override
   public void addOption(Option option, CompoundEdit edit) {
      // delegate relevant operations to the child parts

      if ((childGroup != null) && option.getId().equals("PB0301")) {
         Component2 child = null;
         Iterator iter = childGroup.getAllChildren();
         while (iter.hasNext()) {
            child = (Component2)iter.next();
            child.addOption(option, edit);
         }
      }
   }

   /** Removes an <code>Option</code> from the <code>AT</code>. */
   @Override
   public void removeOption(Option option, CompoundEdit edit) {

      if (childGroup != null) {
         String id = option.getId();
         if (id.equals("PB0301")) {
            Component2 child = null;
            Iterator iter = childGroup.getAllChildren();
            while (iter.hasNext()) {
               child = (Component2)iter.next();
               child.removeOption(option, edit);
            }
         }
      }
   }

   /** Reapplies the appearances of the door's shapes. */
   @Override
   public void resetAppearance() {
      if (shapes == null) return;
      shapes[0].setAppearance(AppearanceFactory.getAppearance(getNameWithIndex(0), appearanceCode));
      shapes[1].setAppearance(AppearanceFactory.panelAppearance);
      shapes[2].setAppearance(AppearanceFactory.knobAppearance);
      shapes[3].setAppearance(AppearanceFactory.hingeAppearance);
   }

   /** Ignores the request for some flag combinations, otherwise delegates to the base class. */
   @Override
   public void setAppearance(int newCode, int appearanceFlags, CompoundEdit edit) {
      // The request is ignored when appearanceFlags bit 1 is set and either bit 2 is clear or
      // newCode has neither bit 2 nor bit 4. Flags 1 are always ignored; flags 3 with code 2 are
      // passed on.
      if (((appearanceFlags & 1) == 1) &&
          (((appearanceFlags & 2) == 0) || ((newCode & 6) == 0))) {
         return;
      }
      super.setAppearance(newCode, appearanceFlags, edit);
   }

   /** Applies supplied <code>Appearance</code> to this part and its children. */
   @Override
   public void applyAppearance(Appearance appearance, int shapeIndex) {
      super.applyAppearance(appearance, shapeIndex);

      if (childGroup != null) {
         Iterator iter = childGroup.getAllChildren();
         while (iter.hasNext()) {
            Component2 child = (Component2)iter.next();
            child.applyAppearance(appearance, shapeIndex);
         }
      }
   }

   /**
    * Updates the door's state according to the supplied command.
    *
    * @param cmd the command that performs the operation
    * @param edit the edit object used for undo operations
    */
   public void applyCommand(String cmd, CompoundEdit edit) {
      // Characters 2 and 3 of the command give the type with underscores dropped, so "_L" yields
      // "L" and "LR" yields "LR". A command shorter than six characters throws
      // StringIndexOutOfBoundsException.
      String type = cmd.substring(0x02, 0x04).replaceAll("_", "");  // NLS - not user-interface string
      // The last six characters hold the option letters. Each flag below is true when its letter
      // appears anywhere among them.
      String options = cmd.substring(cmd.length() - 6);
      boolean hasGrip = options.indexOf("H") != -1;  // NLS - not user-interface string
      leftHinged = options.indexOf("L") != -1;  // NLS - not user-interface string
      compact = options.indexOf("2") != -1;  // NLS - not user-interface string

      // determine size class
      float effectiveDepth = getEffectiveDepth();  // takes compact depth into account
      // Maps the effective depth to a size class: 340 gives 300, 430 gives 400, and any other
      // value gives 550. For example, a compact door of depth 690 has effective depth 340 and so
      // size class 300.
      sizeClass = (effectiveDepth == 340) ? 300 : (effectiveDepth == 430) ? 400 : 550;

      doubleWinged = type.equals(BOTH);
      if (!doubleWinged) {
         suffix = adjustSuffix(type);
      }
      // Must run after suffix and doubleWinged are set, because the shape names and the hinge
      // placement are read from them.
      refreshAllGeometries();

      if (hasGrip) {
         H2 gripA, gripB;

         if (leftHinged) {
            String cmdLK = bi.getGlobal("LK");  // NLS - not user-interface string

            // Grip A sits at height / 2 and grip B 182 lower. For height 540 these are 270 and 88.
            gripA = new H3(width, height, effectiveDepth,
                           FurnitureModule.identityRotation, new Vector3f(0f, height / 2f, 0f));
            ((H3)gripA).setSuffix("EA", null);
            ((H3)gripA).apply(cmdLK, 0, edit);

            gripB = new H3(width, height, effectiveDepth,
                           FurnitureModule.identityRotation, new Vector3f(0f, height / 2f - 182, 0f));
            ((H3)gripB).apply(cmdLK, 0, edit);

         } else {
            gripA = new H2(width, height, effectiveDepth,
                           FurnitureModule.identityRotation, new Vector3f(0f, height / 2f, 0f));
            gripB = new H2(width, height, effectiveDepth,
                           FurnitureModule.identityRotation, new Vector3f(0f, height / 2f - 182, 0f));
         }

         gripA.refreshAllGeometries();
         addC(gripA, edit);

         gripB.refreshAllGeometries();
         // Only the second grip receives the double-wing flag.
         if (doubleWinged) {
            gripB.setDoubleWinged(true);
         }
         addC(gripB, edit);
      }
   }

   /**
    * Returns <code>true</code> if this door has grip parts.
    *
    * @return <code>true</code> if this door has grip parts
    */
   public boolean hasGrips() {
      return getGrips() != null;
   }

   /** Returns <code>true</code> if the command options contained "L". */
   public boolean isLeftHinged() {
      return leftHinged;
   }

   /** Returns <code>true</code> if either bit 2 or bit 4 of the supplied value is set. */
   public boolean hasGripFlags(int faces) {
      return (((faces & 2) == 2) | ((faces & 4) == 4));
   }

   @Override
   public String getDebugName() {
      StringBuilder sb = new StringBuilder();
      // Double-winged doors yield "KD" and single doors yield "K" plus the suffix.
      sb.append(doubleWinged ? "KD" : "K" + suffix);

      H2[] grips = getGrips();
      if ((grips != null) && (grips.length > 0)) {
         // The first grip decides the letter: "Z" for H3 grips and "G" for other H2 grips.
         if (grips[0] instanceof H3) {
            sb.append("Z");  // NLS - not user-interface string
         } else {
            sb.append("G");  // NLS - not user-interface string
         }
      }
      return sb.toString();
   }

   /** Returns the prefix followed by the option texts of this door and its grips. */
   @Override
   public String describe() {
      StringBuilder sb = new StringBuilder();

      sb.append(getPrefix());
      // German option texts are always used, so the description does not depend on the user's
      // locale.
      String optionText = getLocalizedOptionText(Locale.GERMAN, true);
      if (optionText.length() > 0) {
         sb.append("_");  // NLS - not user-interface string
         sb.append(optionText);
      }

      H2[] grips = getGrips();
      if ((grips != null) && (grips.length > 0)) {
         if (grips[0] instanceof H3) {
            optionText = grips[0].getLocalizedOptionText(Locale.GERMAN, true);
            if (optionText.length() > 0) {
               sb.append("_");  // NLS - not user-interface string
               sb.append(optionText);
            }
         } else {
            sb.append("_");  // NLS - not user-interface string
            sb.append("G");  // NLS - not user-interface string
         }
      }
      return sb.toString();
   }

   /**
    * String literals are interned, so the results are the same instances as LEFT, RIGHT and BOTH.
    * The identity tests on suffix in refreshAllGeometries and getLocalizedName depend on this.
    */
   @Override
   protected String adjustSuffix(String type) {
      if (type != null) {
         if (type.equals(LEFT)) return "L";
         if (type.equals(RIGHT)) return "R";
         if (type.equals(BOTH)) return "LR";  // NLS - not user-interface string
      }
      return type;
   }

   /** Returns <code>true</code> if this is a double-winged door. */
   public boolean isDoubleWinged() {
      return doubleWinged;
   }

   /**
    * Sets the door to the double-wing mode specified by the supplied flag.
    *
    * @param value <code>true</code> if this is a double-winged door
    */
   private void setDoubleWinged(boolean value) {
      if (doubleWinged != value) {
         doubleWinged = value;
         // A door leaving double-wing mode without a suffix defaults to right-hinged.
         if (!value && suffix == null) {
            suffix = RIGHT;
         }

         H2[] grips = getGrips();
         if (grips != null) {
            for (int i = 0; i < grips.length; i++) {
               // only grips in the lower half of the door are updated
               if (grips[i].translation.y < (height / 2)) {
                  grips[i].setDoubleWinged(value);
               }
            }
         }
      }
   }

   /**
    * Returns the number of shape objects used by this part.
    *
    * @param faces unused
    */
   @Override
   public int getShapeCount(int faces) {
      if (shapes == null) return 0;

      // The last shape is not counted.
      return shapes.length - 1;
   }

   /**
    * Returns the shape object name to be used for this part given a specified index.
    *
    * @param index the object's shape index
    */
   @Override
   public String getNameWithIndex(int index) {
      // Index 2 takes the shared knob geometry. Index 3 has no name, because the hinge geometries
      // are added one by one in refreshAllGeometries.
      if (index == 2) return "A2_100";  // NLS - not user-interface string
      if (index == 3) return "";  // NLS - not user-interface string

      String name = doubleWinged ? "AT2" : "AT";  // NLS - not user-interface string
      if (index > 0) {
         name += ("_" + index);  // NLS - not user-interface string
      }
      return name;
   }

   /**
    * Returns the faces codes that apply for each shape index in this part.
    *
    * @param index the object's shape index
    */
   @Override
   public int getGeometryFlags(int index) {
      if (index == 2) return 5;
      if (index == 3) return 0;

      return 7;
   }

   /**
    * Rebuilds the geometries of the door's shapes, including the hinges.
    */
   @Override
   public void refreshAllGeometries() {
      shapes[0].setGeometry(AppearanceFactory.getGeometry(getNameWithIndex(0), 7, this));
      shapes[1].setGeometry(AppearanceFactory.getGeometry(getNameWithIndex(1), 7, this));

      Geometry geometry = AppearanceFactory.getGeometry(getNameWithIndex(2), 7, this);
      // The translation is applied to a clone, so the geometry returned by the factory keeps its
      // coordinates. The knob is raised by 90.
      Geometry clone = (Geometry)geometry.cloneNodeComponent(false);
      translateGeometry(clone, 0, 90, 0);
      shapes[2].setGeometry(clone);

      // two hinges on each hinged side

      shapes[3].removeAllGeometries();
      float w2 = width / 2, h2 = height / 2;

      // Hinges sit 30 in from the hinged edge, at heights -h2+90 and h2-270. For a 360 x 540 door
      // the left hinges are at (0, -180, -150) and (0, 0, -150). A double-winged door gets all
      // four.
      if ((suffix == LEFT) || doubleWinged) {
         geometry = AppearanceFactory.getGeometry("HNG_L", 0, this);
         clone = (Geometry)geometry.cloneNodeComponent(false);
         translateGeometry(clone, 0, -h2 + 90, -w2 + 30);
         shapes[3].addGeometry(clone);

         clone = (Geometry)geometry.cloneNodeComponent(false);
         translateGeometry(clone, 0, h2 - 270, -w2 + 30);
         shapes[3].addGeometry(clone);
      }

      if ((suffix == RIGHT) || doubleWinged) {
         geometry = AppearanceFactory.getGeometry("HNG_R", 0, this);
         clone = (Geometry)geometry.cloneNodeComponent(false);
         translateGeometry(clone, 0, -h2 + 90, w2 - 30);
         shapes[3].addGeometry(clone);

         clone = (Geometry)geometry.cloneNodeComponent(false);
         translateGeometry(clone, 0, h2 - 270, w2 - 30);
         shapes[3].addGeometry(clone);
      }

      resetAppearance();
   }

   /**
    * Applies the door's size offsets to the coordinates in the list.
    *
    * @param coordList a list of <code>Point3f</code> objects describing a shape
    * @param flags determine how offsets are applied
    */
   @Override
   public void applyCoordinateList(ArrayList coordList, int flags) {
      if (flags != 0) {

         // offsets relative to a 360 x 540 door
         float dy = (height - 540) / 2;
         float dx = (width - 360) / 2;

         for (int i = 0; i < coordList.size(); i++) {
            Point3f point = (Point3f)coordList.get(i);

            if ((flags & 1) != 0) {
               // Only points beyond x = 60 move, by 0, 100 or 250 for size classes 300, 400 and
               // 550.
               if (point.x > 60) point.x += (sizeClass - 300);
            }

            if ((flags & 2) != 0) {
               // With bit 2, points stretch away from the centre; a point exactly at y = 0 moves
               // down. Without it the whole shape shifts by height/2 - 180, which is +90 for
               // height 540.
               point.y += (point.y > 0) ? dy : -dy;
            } else {
               point.y += (height / 2) - 180;
            }

            // Points within 60 of the centre on z stay put.
            point.z += (point.z > 60) ? dx : (point.z < -60) ? -dx : 0;
         }
      }
   }

   /** Returns the depth, mapping 690 to 340 and 870 to 430 for compact doors. */
   protected float getEffectiveDepth() {
      // Only compact doors are remapped. Other depths, and all non-compact doors, return depth
      // unchanged.
      return (compact && (depth == 690)) ? 340 : ((compact && (depth == 870)) ? 430 : depth);
   }

   /**
    * Adjusts the size of this door in all directions.
    *
    * @param dw the width adjustment amount
    * @param dh the height adjustment amount
    * @param dd the depth adjustment amount
    * @param edit the <code>CompoundEdit</code> to which any undo provision will be added
    */
   @Override
   public void resize(float dw, float dh, float dd, CompoundEdit edit) {
      if ((dw == 0) && (dh == 0) && (dd == 0)) return;  // ignore resize; no change indicated
      if (dw != 0) {
         width += dw;

         // Widths of 600 and above make the door double-winged, and narrower ones make it
         // single-winged.
         setDoubleWinged(!(width < 600));  // 60cm is breakpoint
      }

      if (dh != 0) {
         height += dh;

         H2[] grips = getGrips();
         if (grips != null) {
            for (int i = 0; i < grips.length; i++) {
               // Grips follow the door's own vertical shift of dh / 2 so they keep their place
               // relative to it.
               grips[i].translate(0f, dh / 2, 0f, null);
            }
         }
      }
      if (dd != 0) {
         depth += dd;

         // Without bit 0x20 in faces, a depth change resizes the door but does not move it.
         if ((faces & 0x0020) == 0) dd = 0;
         // Same mapping as in applyCommand, with compact depths 690 and 870 folded in. A plain 690
         // gives 550.
         sizeClass = ((depth == 340) | (compact && (depth == 690))) ? 300 :
                     ((depth == 430) | (compact && (depth == 870))) ? 400 : 550;
      }

      // invalidate cached strings
      key = null;
      cachedLabel = null;

      // Depth moves along x and width along z, matching the axes used in applyCoordinateList.
      // Height and width shift by half their change.
      translate(dd, dh / 2, dw / 2, null);

      refreshAllGeometries();
   }

   /**
    * Returns the door's first two grip parts.
    *
    * @return the grip parts, or <code>null</code> if there are fewer than two
    */
   private H2[] getGrips() {
      // Only H2 children count, and only the first two in child order are used. A door with a
      // single grip reports null, so hasGrips is false.
      if (childGroup != null) {
         H2[] grips = new H2[2];
         int i = 0;
         Iterator iter = childGroup.getAllChildren();

         while (iter.hasNext()) {
            Object next = iter.next();
            if (next instanceof H2) {
               grips[i] = (H2)next;
               if (++i == 2) return grips;
            }
         }
      }
      return null;
   }

   /**
    * Returns <code>true</code> if the supplied size is valid in the specified mode.
    *
    * @param doorWidth the size in millimeters
    * @param faces the mode codes
    */
   @Override
   public boolean canResize(float doorWidth, int faces) {
      // Bits are tested in order, so 0x10 wins and allows only 540 or 720. Bit 256 allows 450 to
      // 1080 and bit 4096 allows 450 to 6000, both in steps of 30. No matching bit means false.
      if ((faces & 0x10) != 0) {
         return ((doorWidth == 540) | (doorWidth == 720));
      }
      if ((faces & 256) != 0) {
         return !(doorWidth < 450) && !(doorWidth > 1080) && ((doorWidth % 30) == 0);  // multiples of 3cm
      }
      if ((faces & 4096) != 0) {
         return !(doorWidth < 450) && !(doorWidth > 6000) && ((doorWidth % 30) == 0);  // multiples of 3cm
      }
      return false;
   }

   /**
    * Returns <code>true</code> if the supplied door width is supported in
    * the specified mode.
    *
    * @param doorWidth the door width in millimeters
    * @param faces the mode codes
    */
   public static boolean isValidWidth(float doorWidth, int faces) {
      // Wider limits than canResize, and for bits 256 and 4096 no step is required.
      if ((faces & 0x10) != 0) {
         // door widths from 36 to 90cm in increments of 9cm
         return ((doorWidth == 360) | (doorWidth == 450) | (doorWidth == 540) |
                 (doorWidth == 630) | (doorWidth == 720) | (doorWidth == 810) | (doorWidth == 900));
      }
      if ((faces & 256) != 0) {
         return !(doorWidth < 270) && !(doorWidth > 1170);
      }
      if ((faces & 4096) != 0) {
         return !(doorWidth < 270) && !(doorWidth > 6000);
      }
      return false;
   }

   /**
    * Returns <code>true</code> if the supplied depth is valid.
    *
    * @param newDepth the depth in millimeters
    * @param faces the mode codes
    */
   @Override
   public boolean canMove(float newDepth, int faces) {
      // Checks the value as a depth through isValidSizeCode.
      return AT.isValidSizeCode(newDepth, faces);
   }

   /**
    * Returns <code>true</code> if the supplied number of millimeters represents
    * a valid depth; the mode is ignored.
    *
    * @param depth the body depth in millimeters
    */
   public static boolean isValidSizeCode(float depth, int mode) {
      // Exact float comparison, so 340.5 is rejected.
      return (depth == 340) | (depth == 430) | (depth == 600) |
             (depth == 690) | (depth == 780) | (depth == 870);
   }

   /** Returns a localized description of this part. */
   @Override
   public String getLocalizedName(Locale locale) {
      if (cachedLabel == null) {
         // The label is built for the first locale requested. Later calls with another locale
         // return that cached text until resize clears it.
         ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
         StringBuilder builder = new StringBuilder();
         try {
            String typeKey = (suffix == LEFT) ? "TYPE.ATL" :
                             (suffix == RIGHT) ? "TYPE.ATR" : "TYPE.AT";
            builder.append(bundle.getString(typeKey));
            builder.append('-');
            builder.append("SKOM");
            builder.append('-');
            builder.append((int)width);
            builder.append('/');
            builder.append((int)height);
            builder.append('/');
            // Turns the size class back into its depth: 300 gives 340, 400 gives 430, and anything
            // else gives 600.
            builder.append((sizeClass == 300) ? "340" : (sizeClass == 400) ? "430" : "600");
            builder.append('-');
            builder.append(bundle.getString("MATERIAL." + System180.getProductCode(appearanceCode)));  // NLS - not user-interface string
         } catch (MissingResourceException x) { }
         cachedLabel = builder.toString();
      }
      return cachedLabel;
   }

   /** Returns the cached prefix string of this door. */
   @Override
   public String getPrefix() {
      // Layout is "AT", width, height, size class, product code, then the suffix if there is one.
      if (key == null) {
         // <width> and <height> stored in base class, <sizeClass> here
         StringBuilder builder = new StringBuilder("AT");
         builder.append(padToFourDigits(width));
         builder.append(padToFourDigits(height));
         builder.append(padToFourDigits(sizeClass));
         builder.append(System180.getProductCode(appearanceCode));
         if (suffix != null) {
            builder.append(suffix);
         }
         key = builder.toString();
      }
      return key;
   }

   /** Returns a <code>HashMap</code> containing this object's current state. */
   @Override
   protected HashMap getStateMap() {
      HashMap map = super.getStateMap();
      // Keys 161 to 164 must match those read in restoreState.
      map.put(161, doubleWinged);
      map.put(162, sizeClass);
      map.put(163, leftHinged);
      map.put(164, compact);

      return map;
   }

   /** Restores the state values stored by <code>getStateMap</code>. */
   @Override
   protected void restoreState(HashMap map, int faces) {

      // A missing entry leaves the current value in place.
      Boolean flag = (Boolean)map.get(161);
      if (flag != null) doubleWinged = flag.booleanValue();

      Integer size = (Integer)map.get(162);
      if (size != null) sizeClass = size.intValue();

      flag = (Boolean)map.get(163);
      if (flag != null) leftHinged = flag.booleanValue();

      flag = (Boolean)map.get(164);
      if (flag != null) compact = flag.booleanValue();

      // This part's fields are restored before the base class state.
      super.restoreState(map, mode);
   }
}
