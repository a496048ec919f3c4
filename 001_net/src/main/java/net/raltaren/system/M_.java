/*
 * Models a depth-driven component that, like a twin of the PB0301-only pattern, turns PB0301 into
 * appearance 2577 and clears its cached key and label on each change. onPoints stretches vertices
 * along x according to depth. getKey encodes depth to one decimal plus the material and suffix,
 * and getLocalizedName prints fractional depths as floats. After restoreState runs the superclass
 * restore, it lowers depth by 8 when System180.isVersionAtLeast reports System180.version below
 * 8.4.9.9.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class M_ extends Component2 implements Externalizable {

  private static final long serialVersionUID = 0L;
  
  static final String variantTagAlt = "H_";
  
  protected Vector3f[] vertices = null;
    
  protected AxisAngle4f[] rotations = null;
    
  // ---------------------------------------------- Constructors ------------------------------------------------
      
  public M_() { 
  }

  public M_(float depth) {
    super(0.0f, 0.0f, depth, null, null);
  }

  public M_(float d, float w, float h, AxisAngle4f r, Vector3f t) {
    super(d, w, h, r, t);
  }

  // --------------------------------- Methods inherited from Component2 ------------------------------------

  public void addOption (Option option, CompoundEdit parentEdit) {
    // Only PB0301 is handled, and a duplicate is ignored.
    if (option.getCode().equals("PB0301")) {
      if (links == null) {
        links = new ArrayList();
      }
      if (!links.contains(option)) {
        links.add(option);
        refreshAppearance();
        cachedId = null;
        cachedLabel = null;
        super.addOption(option, parentEdit);
      }
    }
  }

  public void removeOption(Option option, CompoundEdit parentEdit) {
    if (option.getCode().equals("PB0301")) {
      if (links != null) {
        // Each match is removed and triggers a repaint and cache reset.
        for (int i = 0; i < links.size(); i++) {
          Option link = (Option) links.get(i);
          if (link.equals(option)) {
            links.remove(link);
            refreshAppearance();
            cachedId = null;
            cachedLabel = null;
          }
        }
        // Runs whenever links exists, whether or not a match was found.
        super.removeOption(option, parentEdit);
      }
    }
  }

  public void refreshAppearance() {
    // Any PB0301 link overrides the stored code with 2577.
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
    shapes[0].setAppearance(a);
  }
  
  public void setAppearance(int appearanceCode, int appearanceFilter, CompoundEdit parentEdit) { 
    // With filter bit 1 set, only calls with bit 4 set and an odd code get through.
    if ((appearanceFilter & 1) == 1) {
      if (((appearanceFilter & 4) == 0) || ((appearanceCode & 1) == 0)) {
        return;
      }
    }
    super.setAppearance(appearanceCode, appearanceFilter, parentEdit);
  }

  public void setSuffix(String suffix, CompoundEdit parentEdit) {
    super.setSuffix(suffix, parentEdit);
  }

  protected String mapString(String s) {
    if (s != null) {
      if (s.equals(variantTagAlt)) {
        return "H_";
      }
    }
    return s;
  }
      
  public void onPoints(Point3f[] points, int shapeIndex) {
    for (int i = 0; i < points.length; i++) {
      // Vertices with x above 45 shift by depth - 82. Depth 82 leaves them in place, and depth 100
      // moves them +18.
      if (points[i].x > 45.0f) {
        points[i].x += depth - 82.0f; 
      } 
    }
  }

  public String getLocalizedName(Locale locale) {
    if (cachedLabel == null) {
      ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
      StringBuffer rendering = new StringBuffer();
      try {
        // The suffix is appended to the key, so suffix "H_" looks up "TYPE.M_H_" and then prints
        // "MH" once underscores are stripped.
        rendering.append(bundle.getString(suffix == null ? "TYPE.M_" : "TYPE.M_" + suffix));
        rendering.append('-');
        rendering.append((suffix == null) ? "M" : ("M" + suffix).replaceAll("_", ""));
        int integer = (int) depth;
        rendering.append('-');
        // Depth 12.5 prints as 12.5, while depth 12.0 prints as 12 rather than 12.0.
        if (depth != integer) { 
          rendering.append(depth);
        }
        else {
          rendering.append(integer);
        }
        rendering.append('-');
        rendering.append(System180.getMaterialId(appearanceCode));
        if (links != null) {
          for (int i = 0; i < links.size(); i++) {
            Option link = (Option) links.get(i);
            String code = link.getCode();
            rendering.append(" " + bundle.getString("OPTION." + code));
          } 
        }
      }
      catch (MissingResourceException e) {
      }
      cachedLabel = rendering.toString();
    }
    return cachedLabel;
  }

  public String getKey() {
    if (cachedId == null) {
      StringBuffer buffer = new StringBuffer("M_");
      int integer = (int) depth;
      buffer.append(formatFourDigits(integer));
      if (depth != integer) {
        buffer.append('.');
        // Adds one truncated decimal: depth 12.5 gives 125 - 120 = 5, and 12.25 gives 122 - 120 =
        // 2.
        buffer.append((int) (depth * 10) - integer * 10);
      }
      padBuffer(buffer, 14);
      buffer.append(System180.getMaterialId(appearanceCode));
      if (suffix != null) {
        // This is a reference comparison, so only the variantTagAlt instance becomes "H". Any
        // other suffix is appended as is.
        if (suffix == variantTagAlt) {
          buffer.append("H");
        }
        else {
          buffer.append(suffix);
        }
      }
      if (links != null) {
        for (int i = 0; i < links.size(); i++) {
          Option link = (Option) links.get(i);
          String a = link.getCode();
          buffer.append("|" + a);
        } 
      }
      cachedId = buffer.toString();
    }
    return cachedId;
  }
  
  protected void restoreState(HashMap state, int portCount) {
    super.restoreState(state, portCount);
    // The check runs after super.restoreState, so it adjusts the restored depth: 90 becomes 82.
    String a = System180.version;
    String b = "8.4.9.9";
    // data saved before this version is shifted by 8
    if (!System180.isVersionAtLeast(a, b)) {
      this.depth = this.depth - 8.0f;
    }
  }
}
