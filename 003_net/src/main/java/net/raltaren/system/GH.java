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
 * Part with one profile shape. Unless width minus depth is 30, the profile
 * points are bent and lengthened by the transform methods.
 */
public class GH extends ShapeNode implements Externalizable
{
   private static final long serialVersionUID = 0L;

   static final String SUFFIX_H = "H";
   
   /**
    * Null constructor
    */
   public GH()
   {
   }      
      
   /**
    * Constructor
    * @param width Width of part
    * @param depth Depth of part
    */
   public GH(float width, float depth)
   {
      // Height is 0 and no rotation or translation is given.
      super(width, 0f, depth, null, null);
   }
      
   /**
    * Add an option to this part
    * @param option Option object to be added
    * @param undo Compound edit or null
    */
   @Override
   public void addOption(Option option, CompoundEdit undo)
   {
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
            Option optj = (Option)options.get(oi);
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
         // Mask bit 1 is accepted only together with mask bit 4 and bits bit 1. Mask 1 with bits 1
         // is dropped, while mask 5 with bits 1 passes.
         if ((mask & 4) == 0 || (bits & 1) == 0) return;
      }

      super.setAppearance(bits, mask, undo);
   }

   /**
    * Resolve geometry name for given part. The GH_30 shape is used when width
    * minus depth is 30.
    * @param si Index number of shape
    */
   @Override
   public String getShapeName(int si)
   {
      if ((width - depth) == 30f) return "GH_30";
      else return "GH";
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
    * Bend the profile points. Points at z 31 or beyond and at z -31 or below
    * are rotated by 45 degrees around those positions, points with positive z
    * are moved by the length derived from width minus depth, and every point
    * gets a final rotation and translation.
    */
   @Override
   public void onList(ArrayList points, int usage)
   {
      float sp =
         (width - depth);
      // Span 30 keeps the GH_30 shape unbent, matching getShapeName. The test is exact.
      if (sp == 30f) return;
      float dd =
         sp == 290f ? 419.3f :
         (sp == 470f ? 673.9f : 0f);
      if (dd == 0f)
      {
         // Any span other than 30, 290 and 470 gets length √2·|span − 15| + 30. Span 100 gives
         // 85·1.414 + 30 ≈ 150.2, so positive-z points move by about 56.2. The fixed values win
         // for 290 and 470, where this formula would give about 418.9 and 673.5.
         sp = (float)Math.sqrt
            (2f*(sp - 15f)*(sp - 15f))
            + 30f;
         dd = sp;
      }
      float aa = (float)((Math.PI / 180f) * 45f);
      
      AxisAngle4f aax0 = new AxisAngle4f(0f, 1f, 0f, -aa);
      AxisAngle4f aax1 = new AxisAngle4f(0f, 1f, 0f, aa);
      Transform3D tr0 = new Transform3D();
      tr0.setTranslation(new Vector3f(-23f, 0f,
         31+6));
      // setRotation keeps the translation already set, so tr0 rotates by -45 degrees about the
      // origin and then moves by (-23, 0, 37).
      tr0.setRotation(aax0);

      Transform3D tr1 = new Transform3D();
      tr1.setTranslation(new Vector3f(0f, 0f,
         -31));
      Transform3D tr1a = new Transform3D();
      tr1a.setTranslation(new Vector3f(0f, 0f,
         31));
      Transform3D tr2 = new Transform3D();
      tr2.setRotation(aax0);
      Transform3D tr3 = new Transform3D();
      tr3.setRotation(aax1);
      
      int pi = 0;
      for (pi = 0; pi < points.size(); ++pi)
      {
         Point3f p =
            (Point3f)(points.get(pi));

         // Points at or beyond z 31 are turned by -45 degrees about the y axis around z 31: shift
         // by -31, rotate, then shift back. Points are changed in place.
         if (!(p.z < (31f)))
         {
            tr1.transform(p);
            tr2.transform(p);
            tr1a.transform(p);
         }
         // This test uses the z left by the step above. Points at or below z -31 are turned by +45
         // degrees around z -31.
         if (!(p.z > (-31f)))
         {
            tr1a.transform(p);
            tr3.transform(p);
            tr1.transform(p);
         }
         // This is tested after bending. With span 290, positive-z points move by 419.3 - 94 =
         // 325.3.
         if (p.z > 0f) p.z += dd - 94f;
         tr0.transform(p);
      }
   }

   /**
    * Bend the profile points in an array the same way as
    * {@link #onList(ArrayList, int)}.
    */
   @Override
   public void onPoints(Point3f[] points, int usage)
   {
      // This must stay identical to onList so list and array data bend the same way.
      float sp =
         (width - depth);
      if (sp == 30f) return;
      float dd =
         sp == 290f ? 419.3f :
         (sp == 470f ? 673.9f : 0f);
      if (dd == 0f)
      {
         sp = (float)Math.sqrt
            (2f*(sp - 15f)*(sp - 15f))
            + 30f;
         dd = sp;
      }
      float aa = (float)((Math.PI / 180f) * 45f);
      
      AxisAngle4f aax0 = new AxisAngle4f(0f, 1f, 0f, -aa);
      AxisAngle4f aax1 = new AxisAngle4f(0f, 1f, 0f, aa);
      Transform3D tr0 = new Transform3D();
      tr0.setTranslation(new Vector3f(-23f, 0f,
         31+6));
      tr0.setRotation(aax0);

      Transform3D tr1 = new Transform3D();
      tr1.setTranslation(new Vector3f(0f, 0f,
         -31));
      Transform3D tr1a = new Transform3D();
      tr1a.setTranslation(new Vector3f(0f, 0f,
         31));
      Transform3D tr2 = new Transform3D();
      tr2.setRotation(aax0);
      Transform3D tr3 = new Transform3D();
      tr3.setRotation(aax1);
      
      int pi = 0;
      for (pi = 0; pi < points.length; ++pi)
      {
         if (!(points[pi].z < (31f)))
         {
            tr1.transform(points[pi]);
            tr2.transform(points[pi]);
            tr1a.transform(points[pi]);
         }
         if (!(points[pi].z > (-31f)))
         {
            tr1a.transform(points[pi]);
            tr3.transform(points[pi]);
            tr1.transform(points[pi]);
         }
         if (points[pi].z > 0f) points[pi].z += dd - 94f;
         tr0.transform(points[pi]);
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
         float sp = width - depth;
         // Span 30 names use TYPE.GH_30 and VW and leave out the length part.
         boolean alt = (sp == 30f);
         try
         {
            tb.append(res.getString(alt ? "TYPE.GH_30" :
               (suffix == SUFFIX_H? "TYPE.GHH" :
               "TYPE.GH")));
            tb.append('-');
            tb.append(alt ? "VW" :
               (suffix == SUFFIX_H ? "GHUH" : "GHU"));
            if (!alt)
            {
               tb.append('-');
               // Any span other than 290 or 470 appends an empty text, so the name holds two
               // adjacent dashes.
               tb.append(
                  sp == 290f ? "M-419.3" :
                  (sp == 470f ? "L-673.9" : ""));
            }
            tb.append('-');
            tb.append(System180.getAppearanceCode(appearanceId));
            if (options != null)
            {
               for (int oi = 0; oi < options.size(); ++oi)
				  tb.append(" " + res.getString("OPTION." +
                     ((Option)options.get(oi)).getCode()));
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
         // The key is GH, the padded span, eight underscores, the appearance code, the suffix,
         // then |code for each option.
         StringBuilder tb = new StringBuilder("GH");
		 tb.append(padToFourDigits(width - depth));
         tb.append("________");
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
