/*
 * Models a shape node whose geometry is bent and then stretched. onList bends every point at z 77
 * or beyond by -45° about a y-parallel axis at z 77, then moves points past z 43 by width - 90.
 * resize calls ShapeNode first and then sets suffix H for widths of 1000 or more, which changes
 * the name type and the key. Option PB0301 is the only option accepted, and it switches shape 0 to
 * appearance 2577. Each option change clears the shared cachedKey and cachedHash, which getBaseKey
 * and getLocalizedName rebuild lazily on their next call.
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
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class GM extends ShapeNode implements Externalizable {
  //******************************************************************************
  // Static final attributes
  //******************************************************************************

  // Serial version UID
  private static final long serialVersionUID = 0L;

  /**
   * Suffix for widths of 1000 or more. getLocalizedName compares suffix with == against this
   * constant, so the suffix must be this very instance, and transformString returns it.
   */
  static final String VARIANT_H = "H";

  //******************************************************************************
  // Constructors
  //******************************************************************************

  // Default constructor
  public GM() {
    super();
  }

  /**
   * Passes angle and radius to ShapeNode as its first and third values, with 0 between them and
   * two nulls after.
   */
  public GM(float angle, float radius) {
    super(angle, 0, radius, null, null);
  }

  //******************************************************************************
  // Option and appearance management
  //******************************************************************************

  @Override
  public void addOption(Option pOption, CompoundEdit pEdit) {
    // Only PB0301 is handled; any other code returns without touching the list, the caches or the
    // ShapeNode call. A duplicate is ignored too, so super.addOption runs once per real insertion.
    if (pOption.getCode().equals("PB0301")) {
      // Null options
      if (options == null) {
        options = new ArrayList();
      }

      // If option not in list, add it
      if (! options.contains(pOption)) {
        // Adding, refreshing shape 0 and clearing both caches belong together: getBaseKey and
        // getLocalizedName append every option code and would otherwise keep returning the old
        // option set.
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

    // Walks the list by index and removes each element equal to pOption, refreshing and clearing
    // the caches on each hit. super.removeOption runs whenever a list exists, even if nothing
    // matched, but not when options is null or the code isn't PB0301.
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

    // Only the local copy is overridden, so appearanceId keeps its value and removing PB0301 later
    // brings back the stored appearance.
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
    // Only shape 0 gets the new appearance, created from the name getShapeName(0) returns.
    lAppearance = Appearances.create(getShapeName(0), lAppearanceId);
    shapes[0].setAppearance(lAppearance);
  }

  @Override
  public void setAppearance(int pShape, int pAppearanceId, CompoundEdit pEdit) {
    // Flag 1 is only applied together with flag 4 and an odd shape value
    if ((pAppearanceId & 1) == 1) {
      // Example: id 5 (bits 1 and 4) on shape 3 reaches ShapeNode, while id 3 on any shape, or id
      // 5 on shape 2, is dropped silently; even ids always pass.
      if (((pAppearanceId & 4) == 0) || ((pShape & 1) == 0)) {
        return;
      }
    }
    // Process normally
    super.setAppearance(pShape, pAppearanceId, pEdit);
  }

  //******************************************************************************
  // Suffix management
  //******************************************************************************

  @Override
  protected String transformString(String pString) {
    String lResult = null;

    // Returns the VARIANT_H constant itself for an equal string, so identity checks on suffix can
    // succeed; null and other strings come back unchanged.
    if(pString!=null && pString.equals(VARIANT_H)) {
      lResult = VARIANT_H;
    } else {
      lResult = pString;
    }
    return lResult;
  }

  //******************************************************************************
  // Hole shaping
  //******************************************************************************

  @Override
  public void onList(ArrayList pList, int pWhich) {
    // Points are changed in place in pList, and pWhich is not read.
    Point3f       lPoint = null;
    AxisAngle4f   lAAngle = null;
    Transform3D   lTr = null;

    float sweep = width;
    float axis  = 77.0f;

    // Rotation angle
    float lAngle = -(45 * 0.017453292F);

    // Create rotation around y
    lAAngle = new AxisAngle4f(0, 1, 0, lAngle);

    // For all the points in the array
    for(int a=0;a<pList.size();a++) {
      // Get point
      lPoint = (Point3f) pList.get(a);
      // The translate, rotate, translate sequence moves the line x 0, z 77 to the origin so the
      // rotation pivots about it; points below z 77 are not bent.
      if(lPoint.z < axis) {
        // Do nothing
      } else {
        // Translate z -77
        lTr = new Transform3D();
        lTr.setTranslation(new Vector3f(0,0,-axis));
        lTr.transform(lPoint);
        // Rotate -45 around y
        lTr = new Transform3D();
        lTr.setRotation(lAAngle);
        lTr.transform(lPoint);
        // Translate z 77
        lTr = new Transform3D();
        lTr.setTranslation(new Vector3f(0,0,axis));
        lTr.transform(lPoint);
      }
      // The test uses z after the bend. Example: (0,0,100) shifts to (0,0,23), rotates to about
      // (-16.26,0,16.26) and returns to z 93.26; with width 500 it then moves by 410 to z 503.26.
      if(lPoint.z > 43) {
        // Stretch to the requested length
        lPoint.z += sweep - 90;
      }
    }
  }

  /**
   * ShapeNode.resize runs first so width already holds the new value when the suffix is chosen:
   * width 999.9 clears the suffix, and width 1000 sets H.
   */
  @Override
  public void resize(float pSweepRadius, float pTangent, float pCenterToFace, CompoundEdit pEdit) {
    // Resize after defining
    super.resize(pSweepRadius, pTangent, pCenterToFace, pEdit);

    // If variant
    if(width < 1000) {
      setSuffix(null, null);
    } else {
      setSuffix(VARIANT_H, null);
    }
  }

  //******************************************************************************
  // Text information
  //******************************************************************************

  @Override
  public String getLocalizedName(Locale pLocale) {
    StringBuilder lResult = null;
    ResourceBundle lRes = null;

    // Built once and kept in cachedHash until something clears it, as addOption and removeOption
    // do, so a later call with another locale returns the first locale's text.
    if(cachedHash == null) {
      // Resource bundle
      lRes = ResourceBundle.getBundle("AT", pLocale);
      // Create string builder
      lResult = new StringBuilder();
      // If a bundle key is missing, appending stops there and the partial text is still cached and
      // returned.
      try {
        // Type
        lResult.append(lRes.getString(suffix==VARIANT_H?"TYPE.GMH":"TYPE.GM"));
        lResult.append('-');
        lResult.append(suffix==VARIANT_H?"GHEA":"GEA");
        // Length difference rounded to one decimal
        float len = Math.round( (width-depth)*10)/(float)10;
        lResult.append('-');
        lResult.append( (len==413.1f?"M/":(len==667.7f?"L/":"")) );
        // Rounding (int)
        lResult.append((int)depth);
        lResult.append('-');
        // Width is appended without truncation, unlike depth just before it.
        lResult.append(width);
        lResult.append('-');
        lResult.append(System180.encode(appearanceId));
        lResult.append(' ');

        lResult.append(lRes.getString("TYPE.GEA"));

        // Check options
        if (options != null) {
          for (int a = 0; a < options.size(); a++) {
            // Separator
            lResult.append(" " + lRes.getString("OPTION." + ((Option) options.get(a)).getCode()));
          }
        }
      } catch (MissingResourceException mre) {
        // No action
      }
      cachedHash = lResult.toString();
    }
    return cachedHash;
  }

  @Override
  public String getBaseKey() {
    StringBuilder lKey = null;
    int integer;

    // Cached like the name. The key holds width, appearance, suffix and option codes but not
    // depth.
    if (cachedKey == null) {
      lKey = new StringBuilder("GM");
      // Add integer
      integer = (int)width;
      lKey.append(padToFourDigits(integer));

      // Only one fractional digit is kept, and it is truncated: width 512.57 gives 5125 - 5120, so
      // .5 follows the integer part.
      if (width != integer) {
        // Add decimal
        lKey.append('.');
        // Add decimal
        lKey.append(((int)(width * 10)) - (integer * 10));
      }
      // Padding
      padTo(lKey, 14);
      lKey.append(System180.encode(appearanceId));
      // Suffix
      if (suffix != null) {
        lKey.append(suffix);
      }
      // Check options
      if (options != null) {
        for (int a = 0; a < options.size(); a++) {
          // Separator
          lKey.append("|" + ((Option) options.get(a)).getCode());
        }
      }
      cachedKey = lKey.toString();
    }
    return cachedKey;
  }
}
