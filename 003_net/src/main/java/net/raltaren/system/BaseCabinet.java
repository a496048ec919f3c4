/*
 * Models a base cabinet whose width, depth, option flags and appearance id decide its shape names,
 * switch masks, point adjustments, catalog key and localized label. The size-taking constructor
 * stores width, depth and appearance before calling initGraph with minHeight, so those fields are
 * set when the graph is built. getOptionFlags feeds both getShapeName and setSelectedIndex. onList
 * pushes template points outward by how far the size exceeds fixed base values. getLocalizedName
 * and getBaseKey build their strings once and reuse cachedHash and cachedKey, and the label is
 * also rebuilt when a different locale is passed.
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

import org.jogamp.vecmath.Point3f;

public class BaseCabinet extends Cabinet implements Externalizable {
   private static final long serialVersionUID = 0L;

   /**
    * Height used by the constructor's initGraph call and by restoreState, which ignores its own
    * level argument in favour of this value.
    */
   protected int minHeight = 3;

   /**
    * Transient, so it is null after deserialization and the next getLocalizedName call with a
    * non-null locale rebuilds the label.
    */
   private transient Locale cachedLocale;

   public BaseCabinet() {
      super();
   }

   public BaseCabinet(float width, float depth, int ap) {
      super();
      locked = true;

      this.width = width;
      this.depth = depth;

      appearanceId = ap;

      initGraph(minHeight);
   }

   @Override
   protected void initGraph(int height) {
      super.initGraph(height);
   }

   /**
    * Rebuilds the geometry first, then adds a FlatBar child in this cabinet's slot, recording the
    * addition in the given edit.
    */
   public void configure(String label, CompoundEdit edit) {
      rebuildGeometry();

      FlatBar w = new FlatBar();
      w.setSlot(slot);
      addC(w, edit);
   }

   @Override
   public String getDisplayName() {
      return getLabel();
   }

   /**
    * Bit 0 takes priority over bit 0x10000; each branch returns without changing the group when
    * the cabinet is below its size limit (270 by 218, or 900 by 600). Bit 0 picks mask 0x3 when
    * option flag 0x10 is set, otherwise 0xF. Any other mask goes straight to the group, and
    * Cabinet4 children are reset to 0.
    */
   @Override
   public void setSelectedIndex(int selectionMask) {
      if ((selectionMask & 1) != 0) {
         if (width < 270 || depth < 218) {
            return;
         }
         int fg = (getOptionFlags() & 0x10) != 0? 0x3:0xF;
         group.setSelectionMask(fg);
      } else if ((selectionMask & 0x10000) != 0) {
         if (width < 900 || depth < 600) {
            return;
         }
         int fg = getOptionFlags();
         // Example: flags 0x10 give mask 0x50 and children get 0x2; flags 0x4 give 0; flags 0 give
         // 0x30.
         if ((fg & 0x30) != 0) {
            selectionMask = (fg & 0x40) != 0? fg:( fg | 0x40);
            applyVisibility(0x2);
         } else if ((fg & 0xC) != 0){
            selectionMask = 0;
         } else if ((fg & 0x30) != 0){
            selectionMask = fg;
         } else {
            selectionMask = 0x30;
         }
         group.setSelectionMask(selectionMask);
      } else {
         group.setSelectionMask(selectionMask);
         applyVisibility(0);
      }
   }
   
   /**
    * Passes the mask to each Cabinet4 returned by subGroup.getAllChildren; does nothing when
    * subGroup is null.
    */
   private void applyVisibility(int selectionMask) {
      if (subGroup != null) {
         Iterator<?> it = subGroup.getAllChildren();
         while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof  Cabinet4) {
               ((Cabinet4)obj).setSelectedIndex(selectionMask);
            }
         }
      }
   }

   /**
    * Applies appearances to the three shapes of the cabinet.
    */
   @Override
   public void refreshAppearance() {
      shapes[0].setAppearance(Appearances.getAppearance(getShapeName(0), appearanceId));
      shapes[1].setAppearance(Appearances.secondPartAppearance);
      shapes[2].setAppearance(Appearances.thirdPartAppearance);
   }

   /**
    * Applies the appearance to the cabinet and to its Cabinet4 children.
    */
   @Override
   public void setAppearance(int ap, int sel, CompoundEdit edit) {
      // skip when bit 0 is set, unless bit 1 is set as well and the appearance has bit 1 or 2 set
      if ((sel & 1) == 1 && ((sel & 0x2) == 0 || (ap & 0x6) == 0))
         return;
      Iterator<?> it = getChildren();
      while (it.hasNext()) {
         Object obj = it.next();
         if (obj instanceof  Cabinet4) {
            ((Cabinet4)obj).setAppearance(ap, sel, edit);
         }
      }
      super.setAppearance(ap, sel, edit);
   }

   /**
    * Moves the points of the list by the cabinet's size and, for flag 0x40,
    * by the position of the first OptionTA.
    */
   @Override
   public void onList(ArrayList list, int fc) {
      // rd is half the depth excess over 600 when bit 0x10 is set, else over 430; rw is half the
      // width excess over 720. Example: depth 600 without 0x10 gives rd 85, and width 900 gives rw
      // 90.
      float rd;
      rd = (fc & 0x10) != 0? (depth - 600.0f)/2 : (depth - 430.0f)/2;
      float rw = (width - 720.0f)/2;
      float rds = 0;
      float rws = 0;
      float rws1 = 0;
      // Only the first OptionTA counts; with none, or a null option list, rds, rws and rws1 stay
      // 0.
      if ((fc & 0x40) != 0 && options != null) {
         int i = 0;
         while (i < options.size()) {
            Option option = options.get(i);
            if (option instanceof OptionTA) {
               // rds measures offsetX from depth minus 111, rws1 measures offsetY from the width
               // centre, and rws is half the angle's deviation from 90.
               rds = ((OptionTA) option).offsetX - (depth - 111.0f);
               rws1 = ((OptionTA) option).offsetY - width / 2;
               rws = (((OptionTA)option).angle - 90.0f)/2;
               break;
            }
            i++;
         }
      } 
      
      for (int i = 0; i < list.size(); i++) {
         Point3f p = (Point3f) list.get(i);
         // Every test below reads the unmoved p.x and p.z, so one shift never decides another;
         // points exactly at 0 are never moved.
         float x = p.x, z = p.z;


         // adjust X coordinates
         if ((fc & 1) != 0)
            x += p.x > 40? rd : (p.x < -40?-rd: 0);
         if ((fc & 4) != 0){
            // adjust Z coordinates
            z += p.z > 150? rw : (p.z < -150?-rw:0);
         }
         // apply the OptionTA offsets
         if ((fc & 0x40) != 0){
            // Points strictly between 0 and 150 from the centre on z shift by rws plus or minus
            // rws1's partner, and points between 40 and 180 from the centre on x move outward by
            // rds.
            if (p.z > 0 && p.z < 150) {
               z += rws + rws1;
            } else if (p.z < 0 && p.z > -150) {
               z += -rws + rws1;
            }
            if (p.x < 180 && p.x > 40) {
               x += rds;
            } else if (p.x > -180 && p.x < -40) {
               x -= rds;
            }

         }

         p.x = x;
         p.z = z;
      }
   }

   /**
    * Type 0x2 yields 0x15 and every other type yields 0x47; only the second includes 0x40, the bit
    * that makes onList apply OptionTA offsets.
    */
   @Override
   public int getGeometryFlags(int ft) {
      if (ft == 0x2)
         return 0x1 | 0x4 | 0x10;
      else
         return 0x1 | 0x2 | 0x4 | 0x40; 
   }

   /**
    * Example: flags 0x21 have the 0x20 bit set, so XOR with 0x30 gives 0x11, binary 10001, and
    * index 1 gives B_KD10001_1; flags 0 give B_ or B__1. The %5s format pads with zeros to at
    * least five digits.
    */
   @Override
   public String getShapeName(int i) {
      if (i == 2)
         return "BA_2";
      StringBuilder nm = new StringBuilder("B_");
      int f = getOptionFlags();
      if (f != 0) {
         if ((f & 0x20) != 0)
            f ^= 0x30;
         String s = Integer.toBinaryString(f);
         s = String.format("%5s", s).replace(' ', '0');
         nm.append("K").append('D').append(s);
      }
      if (i > 0) {
         nm.append('_').append(i);
      }
      return nm.toString();
   }

   @Override
   public String getLabel() {
      return "BS";
   }

   @Override
   public String getLocalizedName(Locale lc) {
      // The text is built on the first call and again whenever a different locale is passed.
      if (cachedHash == null || !lc.equals(cachedLocale)) {
         // A missing key ends the append chain early, and the partial text built so far is still
         // cached.
         ResourceBundle rb = ResourceBundle.getBundle("AT", lc);
         StringBuilder sb = new StringBuilder();
         try {
            sb.append(rb.getString("TYPE.BA")).append('-').append(getLabel()).append('-')
                     .append((int)width).append('/').append((int)depth)
                     .append('-').append(rb.getString("MATERIAL."+System180.materialCode(appearanceId)));
            if (suffix != null) {
               sb.append('-').append(rb.getString("SUFFIX."+suffix));
            }

         } catch (MissingResourceException mre) {
            // ignore
         }
         cachedHash = sb.toString();
         cachedLocale = lc;
      }
      return cachedHash;
   }

   @Override
   public String getBaseKey() {
      // Built once from BA, padded width and depth, four underscores, the material code and any
      // suffix, then reused.
      if (cachedKey == null) {
         StringBuilder nm = new StringBuilder("BA");
         nm.append(padToFourDigits(width)).append(padToFourDigits(depth)).append("____").append(System180.materialCode(appearanceId));
         if (suffix != null) {
            nm.append(suffix);
         }
         cachedKey = nm.toString();
      }
      return cachedKey;
   }

   @Override
   protected void restoreState(HashMap regs, int level) {
      super.restoreState(regs, minHeight);
   }
}
