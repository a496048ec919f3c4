/*
 * Models a shape node whose geometry is an offset. onList stretches points beyond z 60 by a length
 * derived from depth and height, and tilts the part between z 15 and 135 about an x-parallel axis
 * at z 15. It tilts the far part back by the same angle first, so that part ends parallel to its
 * original direction. computeOffset and getAngleDegrees derive a length and an angle from depth
 * and height with similar formulas. Only PB0301 is accepted as an option; it switches shape 0 to
 * appearance 2577, and each change clears the shared cachedKey and cachedHash for lazy rebuilding.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Point3f;

public class GU extends ShapeNode implements Externalizable {
  //******************************************************************************
  // Static final attributes
  //******************************************************************************

  // Serial version UID
  private static final long serialVersionUID = 0L;

  //******************************************************************************
  // Constructors
  //******************************************************************************

  // Default constructor
  public GU() {
    super();
  }

  public GU(float diameter, float height) {
    super(0, diameter, height, null, null);
  }

  //******************************************************************************
  // Shape
  //******************************************************************************

  /**
   * Computes the offset length from the current height and depth.
   */
  public float computeOffset() {
    float result;
    double a, h, e, base, result1;
    double alpha, beta;

    a = depth;
    beta = 0.75d;
    h = height;
    base = 15.0d;

    // e is 1.2. The subtracted term 2e(sin α - α cos α) is zero when α is zero, so depth 1.5 with
    // a height above 30 returns the height itself.
    e = beta * 1.6d;

    // Example: depth 41.5 and height 60 give legs 40 and 30 and a hypotenuse of 50, which plus 30
    // is 80. α = atan(40/30) ≈ 0.9273 rad, with sin 0.8 and cos 0.6, so the result is 80 - 2.4 ×
    // (0.8 - 0.5564) ≈ 79.42.
    alpha = Math.atan((a - (2*beta))/(h-2*base));
    
    double sqrt = Math.sqrt(Math.pow((a-(2*beta)),2)+Math.pow((h-2*base),2))+2*base;
    
    result1 = sqrt -(2*e*(Math.sin(alpha)-alpha*Math.cos(alpha)));
    result = (float)result1;
    return result;
  }

  public float getAngleDegrees() {
    float lResult;

    // Uses the same ratio as computeOffset, in degrees: depth 41.5 and height 60 give atan(40/30)
    // ≈ 53.13.
    lResult = (float) (Math.atan((depth - (2*0.75))/(height-(2*15.0)))*180/Math.PI);
    return lResult;
  }

  // Default names
  @Override
  public String getShapeName(int pShape) {
    // Every shape index maps to D_, which refreshAppearance passes to Appearances.create.
    return "D_";
  }

  // Translation and rotation
  @Override
  public void onList(ArrayList pList, int pWhich) {
    AxisAngle4d lAngle   = null;
    Transform3D lTr      = null;
    AxisAngle4d lInverse = null;
    Transform3D lInv     = null;
    Point3f     lPoint   = null;
    double      lCosine  = 0, lAng  = 0;
    float       lEnd     = 0, lExt  = 0, lTmp = 0, lTang1 = 0, lZ = 0;

    // Compute ratio and angle
    lCosine = (depth - 2f)/(height - 30f);
    lAng = Math.atan(lCosine);
    lAngle = new AxisAngle4d(1,0,0,lAng);
    lTr = new Transform3D();
    lTr.setRotation(lAngle);

    lInverse = new AxisAngle4d(1,0,0,-lAng);
    lInv = new Transform3D();
    lInv.setRotation(lInverse);

    // Compute extension for lengths
    lTang1 = (float)Math.sqrt(Math.pow(depth - 2f,2)+Math.pow(height - 30f,2));

    // Example: depth 42 and height 60 give an angle of atan(40/30) ≈ 53.13°, lTang1 50 and lExt
    // 80, so lTmp is -70 and points past z 60 move back by 70.
    lExt = lTang1+30;

    // Computed but not used further
    lEnd = (float)Math.sqrt(Math.pow(depth - 1.45,2)+Math.pow(height - 30f,2))+30;

    // Shift applied to the far part
    lTmp = lExt-150;

    for(int a=0;a<pList.size();a++) {
      lPoint = (Point3f) pList.get(a);
      // Conditions use the original z
      lZ = lPoint.z;
      if(lZ > 60) {
        lPoint.z += lTmp;
      }
      if(lAng != 0) {
        if(lZ < 135) {
          // Do nothing
        } else {
          // A point first at z 135 now sits at 135 + lTmp, and shifting by that amount puts the
          // x-parallel pivot there. This inverse rotation cancels the tilt applied next, so the
          // far end keeps its original direction.
          lPoint.z -= (135+lTmp);
          lInv.transform(lPoint);
          lPoint.z += (135+lTmp);
        }
      }
      // Rotate around z 15
      if(lAng != 0) {
        // Points beyond z 15, including the far part, rotate by the angle about the x-parallel
        // line at z 15; points at 15 or less stay put. When the angle is 0, both rotation steps
        // are skipped.
        if(lZ > 15) {
          lPoint.z -= 15;
          lTr.transform(lPoint);
          lPoint.z += 15;
        } else {
          // Do nothing
        }
      }
    }
  }

  //******************************************************************************
  // Information as text
  //******************************************************************************

  @Override
  public String getLocalizedName(Locale pLocale) {
    StringBuilder lResult = null;
    ResourceBundle lRes = null;

    // Cached until cleared, as in getBaseKey; the locale only matters on the call that builds the
    // text.
    if(cachedHash == null) {
      // Resource bundle
      lRes = ResourceBundle.getBundle("AT", pLocale);
      // Create string builder
      lResult = new StringBuilder();
      try {
        // Type
        lResult.append(lRes.getString("TYPE.GU"));
        lResult.append('-');
        lResult.append("GU");
        lResult.append('-');
        // Height is truncated to int while a fractional depth is kept: height 60 and depth 41.5
        // give -GU-60/41.5-.
        lResult.append((int)height);
        // Spec and others
        int integer = (int)depth;
        lResult.append('/');
        if(depth != integer) {
          // Add decimal
          lResult.append(depth);
        } else {
          lResult.append(integer);
        }
        lResult.append('-');
        lResult.append(System180.encode(appearanceId));
        // Check options
        if(options != null) {
          for(int a=0;a < options.size();a++) {
            // Separator
            lResult.append(" " + lRes.getString("OPTION."+((Option) options.get(a)).getCode()));
          }
        }
      } catch(MissingResourceException mre) {
        // A missing key prints its message and ends the appending; the partial text is still
        // cached.
        System.out.println(mre.getMessage());
      }
      cachedHash = lResult.toString();
    }
    return cachedHash;
  }

  @Override
  public String getBaseKey() {
    StringBuilder lKey = null;
    int integer;

    if(cachedKey == null) {
      lKey = new StringBuilder("GU");
      // Add integer
      lKey.append(padToFourDigits(height));
      integer = (int)depth;
      lKey.append(padToFourDigits(integer));

      if(depth != integer) {
        // Add decimal
        lKey.append('.');
        lKey.append(((int)(depth * 10)) - (integer * 10));
      }
      // Padding
      padTo(lKey, 14);

      lKey.append(System180.encode(appearanceId));

      // Check options
      if(options != null) {
        for(int a=0;a < options.size();a++) {
          // Separator
          lKey.append("|" + ((Option) options.get(a)).getCode());
        }
      }
      cachedKey = lKey.toString();
    }
    return cachedKey;
  }

  //******************************************************************************
  // Options
  //******************************************************************************
  @Override
  public void addOption(Option pOption, CompoundEdit pEdit) {
    // Only an absent PB0301 is added; each real insertion refreshes shape 0 and clears both caches
    // before the ShapeNode call, and other codes change nothing.
    if (pOption.getCode().equals("PB0301")) {
      // Null options
      if (options == null) {
        options = new ArrayList();
      }

      // If option not in list, add it
      if (! options.contains(pOption)) {
        options.add(pOption);
        // Refresh appearance
        refreshAppearance();

        // Clear key and hash
        cachedKey = null;
        cachedHash = null;

        super.addOption(pOption, pEdit);
      }
    }
  }
  
  @Override
  public void removeOption(Option pOption, CompoundEdit pEdit) {
    Option lOption = null;

    // Removes each equal element by index, refreshing and clearing the caches on each hit. The
    // ShapeNode call runs whenever a list exists, even if nothing matched.
    if (pOption.getCode().equals("PB0301")) {
      // If option in list, remove it
      if(options != null) {
        for (int a = 0; a < options.size(); a++) {
          lOption = (Option) options.get(a);

          if (lOption.equals(pOption)) {
            options.remove(lOption);

            // Refresh appearance
            refreshAppearance();

            // Clear key and hash
            cachedKey = null;
            cachedHash = null;
          }
        }
        super.removeOption(pOption, pEdit);
      }
    }
  }

  @Override
  public void refreshAppearance() {
    Appearance lAppearance = null;

    // Only the local id changes, so appearanceId survives and removing PB0301 restores it.
    int lAppearanceId = appearanceId;
    boolean lInsulated = false;

    // Check if any of the options is PB0301
    if (options != null) {
      for (int a = 0; a < options.size(); a++) {
        if (((Option) options.get(a)).getCode().equals("PB0301")) {
          lInsulated = true;
        }
      }
    }

    // Option PB0301 uses appearance 2577
    if(lInsulated) {
      lAppearanceId = 2577;
    }
    lAppearance = Appearances.create(getShapeName(0), lAppearanceId);
    shapes[0].setAppearance(lAppearance);
  }

  @Override
  public void setAppearance(int pShape, int pAppearanceId, CompoundEdit pEdit) {
    // Flag 1 is only applied together with flag 4 and an odd shape value
    if ((pAppearanceId & 1) == 1) {
      // Example: id 5 on shape 1 passes, while id 3, or id 5 on shape 2, is ignored; even ids
      // always pass.
      if (((pAppearanceId & 4) == 0) || ((pShape & 1) == 0)) {
        return;
      }
    }
    // Process normally
    super.setAppearance(pShape, pAppearanceId, pEdit);
  }
}
