package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.Point3f;

/** Represents a sliding door part. */
public class B2 extends Component2 implements Externalizable, SelectionEditor {
   private static final long serialVersionUID = 0L;

   protected int mode = 0x0002;

   /** The group holding the three handle options. */
   protected OptionSwitchGroup handles;

   protected boolean secondLeaf;

   /** Public default constructor. */
   public B2() { }

   /**
    * Creates a sliding door object with the specified attributes.
    *
    * @param width the door width
    * @param depth the door depth
    * @param appearance the appearance code
    */
   public B2(float width, float depth, int appearance) {
      locked = true;
      this.width = width;
      this.depth = depth;
      appearanceCode = appearance;

      initGroups(mode);
   }

   /** Initializes the groups and then the handle options. */
   @Override
   protected void initGroups(int mode) {
      super.initGroups(mode);
      clearSelection();
   }

   /** Updates the door according to the supplied command. */
   public void applyCommand(String cmd, CompoundEdit edit) {
      String options = cmd.substring(cmd.length() - 6);
      secondLeaf = options.indexOf("2") != -1;  // NLS - not user-interface string
      refreshAllGeometries();

      if (individual) {
         // Each call adds four shelves when depth is below S2.duplexDepth and eight otherwise.
         // resize removes existing shelves first so they are not doubled.
         int count = (depth < S2.duplexDepth) ? 4 : 8;
         for (int i = 0; i < count; i++) {
            C2 shelf = new C2(5, 0, 16);
            shelf.setFaces(faces);
            addC(shelf, edit);
         }
      }
   }

   /**
    * Creates a new handle group with three <code>OptionKD</code> entries
    * and adds it to the pivot group.
    */
   @Override
   public void clearSelection() {
      // A rebuild (after a resize) replaces the old group; the new one is filled before it goes
      // into the scene, because a live group takes no new TransformGroup children.
      if (handles != null) {
          pivotGroup.removeChild(handles);
      }
      handles = new OptionSwitchGroup(3, width, 0f, depth);

      // Options carry bits 1, 2 and 4, which match the last digit, middle digit and first digit of
      // the geometry names and of the binary form in getNameWithIndex.
      OptionCM option = new OptionKD(1, 1, 0f, 0f, 0);
      handles.setOption(0, option, AppearanceFactory.getGeometry("CMB2001", 7, this));

      option = new OptionKD(2, 2, 0f, 0f, 0);
      handles.setOption(1, option, AppearanceFactory.getGeometry("CMB2010", 7, this));

      option = new OptionKD(4, 4, 0f, 0f, 0);
      handles.setOption(2, option, AppearanceFactory.getGeometry("CMB2100", 7, this));
      pivotGroup.addChild(handles);
   }

   /**
    * Shows the handle options only if flag 1 is set and the door is large enough.
    *
    * @param flags a code used to set additional flag values for this part
    */
   @Override
   public void setSelectedIndex(int flags) {
      // Flags 7 shows all three handles. Width must be at least 270 and depth at least 218,
      // otherwise all are hidden.
      if (((flags & 1) != 0) && !(width < 270) && !(depth < 218)) {
         handles.applyFlags(7);
      } else {
         handles.applyFlags(0);
      }
   }

   /** Toggles the handle option at the given index. */
   @Override
   public void selectCM(int index, String path, CompoundEdit edit) {
      super.selectCM(index, path, edit);

      int flags = path.contains("K") ? 1 : 0;
      OptionCM option = (OptionCM)handles.options[index];
      int rowCount = option.rowCount;
      float posX = option.spacing;
      float posY = option.offset;

      // The state before toggling decides the action: true adds the assemblies and the option,
      // false removes them.
      boolean flag = handles.isSelected(index);
      handles.setSelected(index, !flag);
      if (flag) {
         if ((flags & 1) != 0) {
            if (rowCount == 1) {
               KDA part = new KDA(rowCount, 1);
               part.setRotation(0f, 180f, 0f);  // 180 degrees about Y axis

               // Placed 40.25 in from the -z edge; rowCount 2 uses the +z edge. For width 720 this
               // gives z = -319.75.
               part.setTranslation(0f, 7f, -((width / 2) - 40.25f));
               if (bi.getMetalMode() == 2577)  part.addOption(AppearanceFactory.optionPb, null);
               addC(part, null);

            } else if (rowCount == 2) {
               KDA part = new KDA(rowCount, 1);
               part.setTranslation(0f, 7f, width / 2 - 40.25f);
               if (bi.getMetalMode() == 2577)  part.addOption(AppearanceFactory.optionPb, null);
               addC(part, null);

            } else if (rowCount == 4) {
               // With posX 0 the assembly sits at depth/2 - 111, which is 104 for depth 430. Two
               // mirrored parts go at z = -31.5 and z = +31.5.
               float x = (posX == 0) ? ((depth / 2) - 111) : posX - (depth / 2);

               KDA part = new KDA(rowCount, posX, posY, 1);
               part.setTranslation(x, 7f, -31.5f);
               if (bi.getMetalMode() == 2577)  part.addOption(AppearanceFactory.optionPb, null);
               addC(part, null);

               part = new KDA(rowCount, posX, posY, 1);
               part.setRotation(0f, 180f, 0f);
               part.setTranslation(x, 7f, 31.5f);
               if (bi.getMetalMode() == 2577)  part.addOption(AppearanceFactory.optionPb, null);
               addC(part, null);
            }
         }
         addOption(option, edit);

      } else {
         // remove the matching handle assemblies

         if (childGroup != null) {
            Object child;
            Iterator iter = childGroup.getAllChildren();

            while (iter.hasNext()) {
               child = iter.next();
               // A child is removed only when type, flag bit 1, posX and posY all match exactly.
               if ((child instanceof KDA) &&
                   (((KDA)child).type == rowCount) &&
                   ((((KDA)child).flags & 1) != 0) &&
                   (((KDA)child).posX == posX) &&
                   (((KDA)child).posY == posY)) {
                  removeC((KDA)child, null);
               }
            }
         }
         removeOption(option, edit);
      }
   }

   /** Adds an <code>Option</code> to this sliding door. */
   @Override
   public void addOption(Option option, CompoundEdit edit) {
      if (option instanceof OptionKD) {
         if (options == null) {
            options = new ArrayList<Option>();
         }

         // Duplicates are ignored. The geometry is rebuilt because the shape name depends on the
         // option flags.
         if (!options.contains(option)) {
            options.add(option);
            refreshAllGeometries();

            super.addOption(option, edit);
         }
      }
      if (option.getId().equals("PB0301")) {
         super.addOption(option, edit);
      }
   }

   /** Removes an <code>Option</code> from this sliding door. */
   @Override
   public void removeOption(Option option, CompoundEdit edit) {
      if (option instanceof OptionKD) {
         if (options != null) {
            Option candidate;
            for (int i = 0; i < options.size(); i++) {
               candidate = options.get(i);
               if (candidate.equals(option)) {
                  options.remove(candidate);
                  refreshAllGeometries();
               }
            }
            super.removeOption(option, edit);
         }
      } else if (option.getId().equals("PB0301")) {
         super.removeOption(option, edit);
      }
   }

   /** Ignores the request for some flag combinations, otherwise delegates to the base class. */
   @Override
   public void setAppearance(int newCode, int appearanceFlags, CompoundEdit edit) {
      if (((appearanceFlags & 1) == 1) &&
          (((appearanceFlags & 2) == 0) || ((newCode & 6) == 0))) {
         return;
      }
      super.setAppearance(newCode, appearanceFlags, edit);
   }

   /** Returns the depth, mapping 690 to 340 and 870 to 430 for second-leaf doors. */
   protected float getEffectiveDepth() {
      return (secondLeaf && (depth == 690)) ? 340 :
             (secondLeaf && (depth == 870)) ? 430 : depth;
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
      if (dd != 0) {
         float oldDepth = depth;
         float oldEffectiveDepth = getEffectiveDepth();

         depth += dd;

         // Only these exact faces values change dd. For faces 256 with secondLeaf and depth going
         // from 690 to 870, the effective depth goes from 340 to 430 and dd = 45. For faces 512
         // the same change gives dd = 655 - 520 = 135.
         if (faces == 256) {
            dd = getEffectiveDepth() / 2 - (oldEffectiveDepth / 2);
         } else if (faces == 512) {
            dd = depth - (getEffectiveDepth() / 2) - (oldDepth - (oldEffectiveDepth / 2));
         } else if (faces == 768) {
            dd /= 2;
         }
      }

      width += dw;
      height += dh;

      if (childGroup != null) {
         Iterator iter = childGroup.getAllChildren();
         while (iter.hasNext()) {
            Object next = iter.next();

            // Children other than shelves are resized with the adjusted dd.
            if (next instanceof C2) {
               // remove shelves; <applyCommand> adds them again if necessary
               removeC((C2)next, edit);
            } else {
               ((Component2)next).resize(dw, dh, dd, edit);
            }
         }
      }

      // invalidate cached strings
      key = null;
      cachedLabel = null;
      // Re-reads the stored command, which re-adds shelves, and then builds a fresh handle group.
      applyCommand(tag, edit);
      clearSelection();
      handles.setFlags(getOptionFlags());
      // Depth moves along x and width along z; a height change does not move the door.
      translate(dd, 0, dw / 2, null);
   }

   /**
    * Returns the shape object name to be used for this part given a specified index.
    *
    * @param index the object's shape index
    */
   @Override
   public String getNameWithIndex(int index) {
      // Example: flags 5 gives "B2KD101" and flags 0 gives "B2". Flags above 7 produce more than
      // three digits.
      int flags = getOptionFlags();
      String name;
      if (flags == 0) {
         name = "B2";  // NLS - not user-interface string
      } else {
         // three binary digits, zero-padded
         name = Integer.toBinaryString(flags);
         name = String.format("%3s", name).replace(' ', '0');
         name = "B2KD" + name;  // NLS - not user-interface string
      }

      if (index > 0) {
         name += ("_" + index);  // NLS - not user-interface string
      }
      return name;
   }

   /**
    * Moves the outer coordinates by the door's size offsets.
    *
    * @param coordList a list of <code>Point3f</code> objects describing a shape
    * @param flags unused
    */
   @Override
   public void applyCoordinateList(ArrayList coordList, int flags) {
      // offsets relative to a 720 x 430 door
      float dz = (getEffectiveDepth() - 430) / 2;
      // Example: width 900 gives dx = 90, and an effective depth of 600 gives dz = 85.
      float dx = (width - 720) / 2;

      for (int i = 0; i < coordList.size(); i++) {
         Point3f point = (Point3f)coordList.get(i);

         // Points within 50 on x or 150 on z are left in place.
         point.x += (point.x > 50) ? dz : (point.x < -50) ? -dz : 0;
         point.z += (point.z > 150) ? dx : (point.z < -150) ? -dx : 0;
      }
   }

   /**
    * Returns <code>true</code> if the supplied door width is valid in the specified mode.
    *
    * @param doorWidth the door width in millimeters
    * @param faces the mode codes
    */
   @Override
   public boolean canRotate(float doorWidth, int faces) {
      return B2.isValidWidthCode(doorWidth, faces);
   }

   /**
    * Returns <code>true</code> if the supplied door width is supported in
    * the specified mode.
    *
    * @param doorWidth the door width in millimeters
    * @param faces the mode codes
    */
   public static boolean isValidWidthCode(float doorWidth, int faces) {
      if ((faces & 0x10) != 0) {
         // door widths from 36 to 72cm in increments of 9cm
         return ((doorWidth == 360) | (doorWidth == 450) | (doorWidth == 540) |
                 (doorWidth == 630) | (doorWidth == 720));
      }
      // Bits 256 and 4096 accept any width.
      if ((faces & 256) != 0) {
         return true;
      }
      if ((faces & 4096) != 0) {
         return true;
      }
      return false;
   }

   /** Returns a localized description of this part. */
   @Override
   public String getLocalizedName(Locale locale) {
      if (cachedLabel == null) {
         // use the same resource bundle file as for swing door parts
         ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);  // NLS - resource-bundle name
         StringBuilder builder = new StringBuilder();
         try {
            builder.append(bundle.getString("TYPE.B2"));
            builder.append('-');
            builder.append("FI");
            builder.append('-');
            builder.append((int)width);
            builder.append('/');
            // The effective depth is shown, so a second-leaf door of depth 690 reads 340.
            builder.append((int)getEffectiveDepth());

            builder.append('-');
            builder.append(bundle.getString("MATERIAL." + System180.getProductCode(appearanceCode)));  // NLS - not user-interface string

            if (suffix != null) {
               builder.append('-');
               builder.append(bundle.getString("SUFFIX." + suffix));  // NLS - not user-interface string
            }
         } catch (MissingResourceException x) { }
         cachedLabel = builder.toString();
      }
      return cachedLabel;
   }

   /** Returns the cached prefix string of this door. */
   @Override
   public String getPrefix() {
      if (key == null) {
         StringBuilder builder = new StringBuilder("B2");
         builder.append(padToFourDigits(width));
         builder.append(padToFourDigits(getEffectiveDepth()));
         // Underscores stand in for a size class.
         builder.append("____");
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

      map.put(164, secondLeaf);
      return map;
   }

   /** Restores the state values stored by <code>getStateMap</code> and updates the handles. */
   @Override
   protected void restoreState(HashMap map, int inShapeCount) {

      Object obj = map.get(164);
      // A missing or non-Boolean entry leaves secondLeaf unchanged.
      if (obj instanceof Boolean) secondLeaf = ((Boolean)obj).booleanValue();

      // inShapeCount is raised to at least this part's mode of 2.
      super.restoreState(map, Math.max(inShapeCount, mode));
      int flags = getOptionFlags();
      // Handle states are rebuilt from the restored option flags.
      handles.setFlags(flags);
   }
}
