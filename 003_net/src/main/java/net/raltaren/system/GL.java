package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Part with one profile shape. The profile points are bent and lengthened
 * according to the width by {@link #onList(ArrayList, int)}.
 */
public class GL extends ShapeNode implements Externalizable
{
   private static final long serialVersionUID = 0L;

   static final String SUFFIX_H = "H";
   
   /**
    * Null constructor
    */
   public GL()
   {
   }      
      
   /**
    * Constructor
    * @param width Width of part
    */
   public GL(float width)
   {
      // Height and depth are 0, so only the width shapes the part.
      super(width, 0f, 0f, null, null);
   }
      
   /**
    * Add an option to this part
    * @param option Option object to be added
    * @param undo Compound edit or null
    */
   @Override
   public void addOption(Option option, CompoundEdit undo)
   {
	   // Only PB0301 is accepted. Other codes and options already listed are ignored.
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
			Option optj = (Option) options.get(oi);
            if (optj.equals(option))
            {
               options.remove(optj);
               refreshAppearance();
               cachedKey = null; cachedHash = null;
            }
         }
         super.removeOption(option, undo);
      }
   }

   /**
    * Refresh appearance of shape 0. Option PB0301 selects appearance 2577.
    */
   @Override
   public void refreshAppearance()
   {
      int appId = appearanceId;
      if (options != null)
      {
         for (int oi = 0; oi < options.size(); ++oi)
         {
			Option optj = (Option) options.get(oi);
			if (optj.getCode().equals("PB0301"))
               appId = 2577;
         }
      }
      Appearance ap = Appearances.getAppearance
         (getShapeName(0), appId);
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
         // Mask bit 1 passes only when mask bit 4 and bits bit 1 are both set.
         if ((mask & 4) == 0 || (bits & 1) == 0) return;
      }

      super.setAppearance(bits, mask, undo);
   }

   /**
    * Return outer width, which is the width plus 28.9.
    */
   private float getOuterWidth()
   {
      return width + 28.9f;
   }

   /**
    * Map a suffix name to the shared constant of this class.
    * @param name Original name
    * @return Shared constant or the original name itself
    */
   @Override
   protected String transformString(String name)
   {
      if (name != null) if (name.equals(SUFFIX_H)) return SUFFIX_H;
      return name;
   }
   
   /**
    * Bend the profile points. Points at z 77 or beyond are rotated by -45
    * degrees around that position, and points beyond z 43 are moved by the
    * width minus 90.
    */
   @Override
   public void onList(ArrayList points, int usage)
   {
      float len = width;
      float ll = -45f * (float)(Math.PI / 180f);
      AxisAngle4f aax = new AxisAngle4f(0f, 1f, 0f, ll);
      
      for (int pi = 0; pi < (points.size()); ++pi)
      {
         Point3f p = (Point3f)(points.get(pi));
         // Points at or beyond z 77 are turned by -45 degrees about the y axis around z 77. Points
         // are changed in place.
         if (!(p.z < (77f)))
         {
            Transform3D tr1 = new Transform3D();
            tr1.setTranslation(new Vector3f(0f, 0f, -77));
            tr1.transform(p);
            Transform3D tr2 = new Transform3D();
            tr2.setRotation(aax);
            tr2.transform(p);
            Transform3D tr3 = new Transform3D();
            tr3.setTranslation(new Vector3f(0f, 0f, 77));
            tr3.transform(p);
         }
		 // This is tested after the turn, so a turned point that ends at or below 43 is not moved.
		 // Width 413.1 moves the other points by 323.1.
		 if (p.z > 43.0) p.z += (len - 90f);
      }
   }

   /**
    * Get localized name
    * @param locale Locale for which name is returned
    * @return Localized name string
    */
   @Override
   public String getLocalizedName(Locale locale)
   {
      if (cachedHash == null)
      {
         ResourceBundle res = ResourceBundle.getBundle("AT", locale);
         StringBuilder tb = new StringBuilder();
         try
         {
            tb.append(res.getString(suffix == SUFFIX_H ? "TYPE.GLH" :
               "TYPE.GL"));
            tb.append('-');
            tb.append(suffix == SUFFIX_H ? "GEIH" :
               "GEI");
            tb.append('-');
            // The comparisons are exact, so only 413.1 and 667.7 get a prefix.
            tb.append(width == 413.1f ? "M-" :
               (width == 667.7f ? "L-" : ""));
            // The width is appended as a float, so width 500 reads 500.0.
            tb.append(width);
            tb.append('-');
            tb.append(System180.getAppearanceCode(appearanceId));
            tb.append(' ');
            tb.append(res.getString("TYPE.GEI"));
            if (options != null)
            {
               for (int oi = 0; oi < options.size(); ++oi)
				  tb.append(" " + res.getString("OPTION." +
                     ((Option) options.get(oi)).getCode()));
            }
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
         StringBuilder tb = new StringBuilder("GL");
         int iw = (int)width;
		 tb.append(padToFourDigits(iw));
         if (width != iw)
         {
            tb.append('.');
            // Only the first decimal is kept, truncated rather than rounded. Width 413.1 gives GL,
            // padded 413, then .1, and 667.75 gives .7. Whole widths get no decimal part.
            tb.append((int)(width * 10f) - iw * 10);   
         }
         padTo(tb, 14);
         tb.append(System180.getAppearanceCode(appearanceId));
         if (options != null)
		   for (int oi = 0; oi < options.size(); ++oi)
		      tb.append("|" + ((Option) options.get(oi)).getCode());
         cachedKey = tb.toString();
      }
      return cachedKey;
   }
   
}
