package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Part with a single shape and a fixed height of 20.
 */
public class F_ extends ShapeNode implements Externalizable
{
   private static final long serialVersionUID = 0L;

   public F_()
   {
   }
      
   /**
    * Constructor
    * @param width Width of part
    * @param height Height of part (replaced by 20)
    * @param depth Depth of part
    * @param rotation Rotation
    * @param translation Translation
    */
   public F_(float width, float height, float depth,
      AxisAngle4f rotation, Vector3f translation)
   {
      super(width, height, depth, rotation, translation);
      // This is set only after the superclass constructor has run, so anything that constructor
      // does with the height sees the passed value, not 20.
      this.height = 20;
   }
   
   /**
    * Add special flags to the geometry creation method
    * @param si Index number of shape
    * @return Geometry flags
    */
   @Override
   public int getGeometryFlags(int si)
   {
      return 0;
   }
   
   /**
    * Add an option to this part
    * @param option Option object to be added
    * @param undo Compound edit or null
    */
   @Override
   public void addOption(Option option, CompoundEdit undo)
   {
      // Only option PB0301 is accepted. Other codes are ignored without reaching the superclass,
      // and an option already listed, by equals, is ignored too.
      if (option.getCode().equals("PB0301"))
      {
         if (options == null) options = new ArrayList<Option>();
         if (!options.contains(option))
         {
            options.add(option);
            refreshAppearance();
            cachedKey = null; cachedHash = null;
            super.addOption(option, undo);
         }
      }
   }

   /**
    * Remove an option from this part
    * @param option Option object to be removed
    * @param undo Compound edit or null
    */
   @Override
   public void removeOption(Option option, CompoundEdit undo)
   {
      if (option.getCode().equals("PB0301") && options != null)
      {
         for (int oi = 0; oi < options.size(); ++oi)
         {
            Option optj = (Option)options.get(oi);
            if (optj.equals(option))
            {
               options.remove(optj);
               refreshAppearance();
               cachedKey = null; cachedHash = null;
            }
         }
         // This is called even when nothing matched, as long as the code is PB0301 and the list
         // exists.
         super.removeOption(option, undo);
      }
   }

   /**
    * Refresh appearance
    */
   @Override
   public void refreshAppearance()
   {
      int appId = appearanceId;
      if (options != null)
      {
         for (int oi = 0; oi < options.size(); ++oi)
         {
            Option optj = (Option)options.get(oi);
            if (optj.getCode().equals("PB0301"))
               appId = 2577;
         }
      }
      Appearance ap = Appearances.getAppearance(getShapeName(0), appId);
      // This part has only shape 0. Option PB0301 gives appearance 2577, otherwise appearanceId is
      // used.
      shapes[0].setAppearance(ap);
   }

   /**
    * Set appearance
    * @param bits Appearance bits
    * @param mask Mask for appearance bits
    * @param undo Compound edit or null
    */
   @Override
   public void setAppearance(int bits, int mask, CompoundEdit undo)
   {
      if ((mask & 1) == 1)
      {
         // Mask bit 1 with bits bit 1 clear drops the whole call, including any other masked bits.
         if ((bits & 1) == 0) return;
      }

      super.setAppearance(bits, mask, undo);
   }

   /**
    * Implement updating of mesh objects
    */
   @Override
   public void rebuildGeometry()
   {
      // Create new geometry
      shapes[0].setGeometry(Appearances.getGeometry(getShapeName(0), 0, this));
      refreshAppearance();

      // Construct floor shape
      FloorShape fb = new FloorShape(new Point3f[]
      {
         new Point3f(-12f, -23f, 15f),
         new Point3f(-12f, -23f, -15f),
         new Point3f(28f, -23f, -15f),
         new Point3f(28f, -23f, 15f)
      });

      // The outline lies at y -23 and spans x -12 to 28 and z -15 to 15, a 40 by 30 rectangle.
      shapeGroup.addChild(fb);
   }

   /**
    * Get localized name
    * @param locale Locale for which name is returned
    * @return Localized name string
    */
   @Override
   public String getLocalizedName(Locale locale)
   {
      // The text is cached without regard to locale, and a missing resource leaves the partial
      // text cached.
      if (cachedHash == null)
      {
         ResourceBundle res = ResourceBundle.getBundle("AT", locale);
         StringBuilder tb = new StringBuilder();
         try
         {
            tb.append(res.getString("TYPE.F_"));
            tb.append('-');
            tb.append("FS");
            tb.append('-');
            tb.append(System180.getAppearanceCode(appearanceId));
            if (options != null)
               for (int oi = 0; oi < options.size(); ++oi)
               tb.append(" " + res.getString("OPTION." +
                  ((Option)options.get(oi)).getCode()));
         }
         catch (MissingResourceException e)
         {
         }
         cachedHash = tb.toString();
      }  
      return cachedHash;
   }

   /**
    * Get base key
    * @return Base key
    */
   @Override
   public String getBaseKey()
   {
      if (cachedKey == null)
      {
         // The key is the fixed prefix, the appearance code, the suffix if any, then |code for
         // each option in list order.
         StringBuilder tb = new StringBuilder
            ("F_____________");
         tb.append(System180.getAppearanceCode(appearanceId));
         if (suffix != null) tb.append(suffix);
         if (options != null)
            for (int oi = 0; oi < options.size(); ++oi)
               tb.append("|" + ((Option)options.get(oi)).getCode());
         cachedKey = tb.toString();
      }  
      return cachedKey;
   }
}
