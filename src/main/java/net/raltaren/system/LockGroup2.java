/*
 * Adds a lock fitting to an option group and forwards toggles to the enclosing LS. findAttachment
 * hands each option to addLockAttachment. That method returns null for a null option; otherwise it
 * loads the LCK geometry, wraps it in a LockAttachment with index 0 and adds it. Each call creates
 * a new attachment rather than looking up an existing one.
 */
package net.raltaren.system;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Node;
import org.jogamp.vecmath.Vector3f;

public class LockGroup2 extends OptionSwitchGroup {
   private static final long serialVersionUID = 0L;

   public LockGroup2(int pWidth, float pHeight, float pDepth, float pPitch) {
      super(pWidth, pHeight, pDepth, pPitch);
   }

   public LockGroup2.LockAttachment addLockAttachment(Option option) {
      if (option == null) {
         return null;
      } else {
         String name = "LCK";
         Geometry g = AppearanceFactory.loadGeometry(name, 0, this);
         LockAttachment shape = new LockAttachment(0, true);
         shape.setGeometry(g);
         // Placed 30 out in x, at mid-height, and at mid-width along z.
         this.addAttachment(shape, new Vector3f(-30.0F, this.height / 2.0F, this.width / 2.0F));
         return shape;
      }
   }

   @Override
   public boolean acceptToggle(int pIndex, boolean pToggle) {
      // Toggles through the nearest enclosing LS. Returns false when the group has no
      // such ancestor.
      for(Node parent = this.getParent(); parent != null; parent = parent.getParent()) {
         if (parent instanceof LS) {
            AppearanceFactory.onLockSelected((LS)parent, pIndex);
            return true;
         }
      }

      return false;
   }

   @Override
   public OptionSwitchGroup.OptionShape findAttachment(Option option) {
      return this.addLockAttachment(option);
   }

   public class LockAttachment extends OptionSwitchGroup.OptionShape implements PickTarget {
      public LockAttachment(int pIndex, boolean symmetric) {
         super(pIndex, symmetric);
      }
   }
}
