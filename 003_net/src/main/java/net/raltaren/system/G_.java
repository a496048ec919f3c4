/*
 * Models a straight shape node whose geometry is stretched along z. onList moves each point beyond
 * z 60 by width - 150, and resize takes the length from the first nonzero of its three arguments.
 * Suffixes H and N are recognized; transformString maps them to shared constants so getLabel and
 * getLocalizedName can test them with ==, and getBaseKey appends the suffix. Option PB0301 is the
 * only option accepted, and it switches shape 0 to appearance 2577. Option changes clear cachedKey
 * and cachedHash, so the key and name are rebuilt on the next call.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

public class G_ extends ShapeNode implements Externalizable {
  //******************************************************************************
  // Static final attributes
  //******************************************************************************

  // Serial version UID
  private static final long serialVersionUID = 0L;

  /**
   * Both suffix constants are compared by identity in getLabel and getLocalizedName.
   */
  static final String VARIANT_N = "N";
  static final String VARIANT_H = "H";

  //******************************************************************************
  // Constructors
  //******************************************************************************

  // Default constructor
  public G_() {
    super();
  }

  /**
   * Passes length as the first ShapeNode value, the same slot resize fills with its chosen length,
   * with zeros for the others.
   */
  public G_(float length) {
    super(length, 0, 0, null, null);
  }

  //******************************************************************************
  // Option and appearance management
  //******************************************************************************

  @Override
  public void addOption(Option pOption, CompoundEdit pEdit) {
    // Only PB0301 is handled, and a duplicate is ignored. A real insertion refreshes shape 0 and
    // clears both caches, because the key and name list option codes.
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

    // Removes each equal element by index, refreshing and clearing the caches on each hit.
    // super.removeOption runs whenever a list exists, even without a match.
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

    // The override lives only in this local copy, so appearanceId is kept for when PB0301 is
    // removed.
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
      // Example: id 5 on shape 1 reaches ShapeNode, while id 3, or id 5 on shape 2, is dropped;
      // even ids always pass.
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

    // Equal strings are swapped for the constants so that identity checks on suffix match; null
    // and unknown strings pass through unchanged.
    if(pString!=null) {
      if(pString.equals(VARIANT_H)) {
        lResult = VARIANT_H;
      } else if(pString.equals(VARIANT_N)) {
        lResult = VARIANT_N;
      } else {
        lResult = pString;
      }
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
    Point3f pp = null;

    for(int a=0;a<pList.size();a++) {
      pp = (Point3f) pList.get(a);

      // Stretch the far end to the requested length
      if(pp.z > 60) {
        // Example: width 400 moves far points by 250, width 150 leaves them in place, and widths
        // below 150 move them back, shortening the part.
        pp.z += width - 150;
      }
    }
  }

  /**
   * Example: (0, 300, 500) passes 300, (0, 0, 500) passes 500 and (200, 300, 500) passes 200; the
   * other two ShapeNode values are always 0.
   */
  @Override
  public void resize(float pLength, float pTan_last, float pCenter_end, CompoundEdit pEdit) {
    // Resize supermethod
    super.resize((pLength == 0 ? (pTan_last == 0 ? pCenter_end : pTan_last) : pLength), 0, 0, pEdit);
  }

  //******************************************************************************
  // Information as text
  //******************************************************************************

  @Override
  public String getLabel() {
    // The checks use identity, so a suffix equal to H that is not the constant instance yields G.
    return suffix==VARIANT_H ?
      "GH" : suffix==VARIANT_N ?
      "GNB" : "G";
  }

  @Override
  public String getLocalizedName(Locale pLocale) {
    StringBuilder lResult = null;
    ResourceBundle lRes = null;

    if(cachedHash == null) {
      // Resource bundle
      lRes = ResourceBundle.getBundle("AT", pLocale);
      // Create string builder
      lResult = new StringBuilder();
      try {
        // Type
        lResult.append(lRes.getString(suffix==VARIANT_H ? "TYPE.G_H" : suffix==VARIANT_N?"TYPE.G_N":"TYPE.G_"));
        lResult.append('-');
        lResult.append(getLabel());
        lResult.append('-');
        // Width is truncated, so 412.8 shows as 412.
        lResult.append((int) width);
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
        // Do nothing
      }
      cachedHash = lResult.toString();
    }
    return cachedHash;
  }

  @Override
  public String getBaseKey() {
    StringBuilder lKey = null;

    if(cachedKey == null) {
      lKey = new StringBuilder("G_");
      // A fixed run of eight underscores follows the width, with no separate tenths digit, and
      // then come the appearance code, the suffix and the option codes.
      lKey.append(padToFourDigits(width));
      // Padding
      lKey.append("________");

      lKey.append(System180.encode(appearanceId));
      if(suffix != null) {
        lKey.append(suffix);
      }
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
}
