/*
 * Models a component that accepts only the PB0301 option. Adding or removing PB0301 updates the
 * links list, switches the first shape to appearance 2577 while the option is present, and clears
 * cachedId and cachedLabel. That makes getKey and getLocalizedName rebuild their strings from
 * width - 1, the material id, the suffix and the option codes. onPoints stretches vertices along z
 * according to width.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class K_ extends Component2 implements Externalizable {
  
  private static final long serialVersionUID = 0L;
  
  static final String variantTag = "H";
   
  public K_() { 
  }

  public K_(float depth) {
    super(depth, 0.0f, 0.0f, null, null);
  }

  public K_(float d, float w, float h, AxisAngle4f r, Vector3f t) {
    super(d, w, h, r, t);
  }

  public void addOption (Option option, CompoundEdit edit) {
    // Any other option code is ignored entirely: nothing is stored and the superclass is not
    // called.
    if (option.getCode().equals("PB0301")) {
      if (links == null) {
        links = new ArrayList();
      }
      // A duplicate add does nothing, so the option is stored and forwarded to the superclass at
      // most once.
      if (!links.contains(option)) {
        links.add(option);
        refreshAppearance();
        // Both caches are cleared so the next getKey or getLocalizedName call includes the new
        // option code.
        cachedId = null;
        cachedLabel = null;
        super.addOption(option, edit);
      }
    }
  }

  public void removeOption(Option option, CompoundEdit edit) {
    if (option.getCode().equals("PB0301")) {
      if (links != null) {
        for (int i = 0; i < links.size(); i++) {
          Option link = (Option) links.get(i);
          if (link.equals(option)) {
            links.remove(link);
            refreshAppearance();
            cachedId = null;
            cachedLabel = null;
          }
        }
        // The superclass is told about the removal whenever links exists, even if the option was
        // not in the list.
        super.removeOption(option, edit);
      }
    }
  }

  public void refreshAppearance() {
    // Starts from the stored code, and any PB0301 link overrides it. For example, stored 2561 with
    // one PB0301 link renders with 2577.
    int appearanceCode = this.appearanceCode;
    if (links != null) {
      for (int i = 0; i < links.size(); i++) {
        Option link = (Option) links.get(i); 
        if (link.getCode().equals("PB0301")) {
          appearanceCode = 2577; 
        }
      }
    }
    Appearance a = Appearances.getAppearance(getTypeName(), appearanceCode);
    // Only the first shape is restyled.
    shapes[0].setAppearance(a);
  }
  
  public void setAppearance(int appearanceCode, int appearanceFilter, CompoundEdit parentEdit) { 
    // With filter bit 1 set, the call goes through only if bit 4 is also set and the code is odd.
    // Filter 5 with code 3329 passes; filter 1 with any code, or code 2576, returns early.
    if ((appearanceFilter & 1) == 1) {
      if (((appearanceFilter & 4) == 0) || ((appearanceCode & 1) == 0)) {
        return;
      }
    }
    super.setAppearance(appearanceCode, appearanceFilter, parentEdit);
  }

  protected String mapString(String s) {
    if (s != null) {
      if (s.equals(variantTag)) {
        return "H";
      }
    }
    return s;
  }

  public void onPoints(Point3f[] points, int shapeIndex) {
    for (int i = 0; i < points.length; i++) {
      // Vertices with z above 43 shift by width - 89. Width 89 leaves them in place, and width 109
      // moves them 20 along z.
      if (points[i].z > 43.0f) {
        points[i].z += width - 89.0f; 
      } 
    }
  }

  public String getLocalizedName(Locale locale) {
    if (cachedLabel == null) {
      ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
      StringBuffer rendering = new StringBuffer();
      try {
        // suffix is compared by reference, so only the same String instance as variantTag, such as
        // an interned "H" literal, selects the TYPE.KH text.
        rendering.append(bundle.getString((suffix == variantTag) ? "TYPE.KH" : "TYPE.K_"));
        rendering.append('-');
        rendering.append((suffix == variantTag) ? "KH" : "K");
        rendering.append('-');
        // Truncated to int, so width 90.5 prints as 89.
        rendering.append((int) (width - 1));
        rendering.append('-');
        rendering.append(System180.getMaterialId(appearanceCode));
        if (links != null) {
          for (int i = 0; i < links.size(); i++) {
            Option link = (Option) links.get(i);
            String code = link.getCode();
            rendering.append(" " + bundle.getString("OPTION." + code));
          }
        }
      } catch (MissingResourceException e) {
      }
      // If a bundle key is missing, the catch keeps the text built so far, and that partial label
      // is what gets cached.
      cachedLabel = rendering.toString();
    }
    return cachedLabel;
  }

  public String getKey() {
    if (cachedId == null) {
      StringBuffer key = new StringBuffer("K_");
      // The key is "K_", formatFourDigits of width - 1, eight underscores, the material id, the
      // suffix if present, and "|" plus the code for each link.
      key.append(formatFourDigits(width - 1));
      key.append("________");
      key.append(System180.getMaterialId(appearanceCode));
      if (suffix != null) {
        key.append(suffix);
      }
      if (links != null) {
        for (int i = 0; i < links.size(); i++) {
          Option link = (Option) links.get(i);
          String code = link.getCode();
          key.append("|" + code);
        }
      }
      cachedId = key.toString();
    }
    return cachedId;
  }

}
