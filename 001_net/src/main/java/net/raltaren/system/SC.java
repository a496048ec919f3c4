/*
 * Builds a part whose library type name depends on whether its suffix is the side marker S, and
 * whose appearance, key and label also reflect a list of linked options. Only the option coded
 * PB0301 is accepted. Adding or removing it refreshes the appearance, clears the cached key and
 * label and passes the change to the superclass. onList stretches library points outward to the
 * part's width and height.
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
import javax.vecmath.Point3f;

public class SC extends C implements Externalizable {

  private static final long serialVersionUID = 0L;

  protected int kind = 1;

  static final String SIDE_SUFFIX = "S";

  public SC() {}

  public SC(float newLeg1, float newLeg2) {

    selected = true;
    width = newLeg1;
    height = newLeg2;
    // Depth is fixed at 16; only width and height come from the constructor.
    depth = 16.0f;
    appearanceCode = 2561;

    buildGraph(this.kind);
  }

  /**
   * Rebuilds geometry and appearance from the current type name; the argument is not read.
   */
  public void refresh(String string) {
    setShapeGeometry(ModelLibrary.getGeometry(this.getTypeName(), -1, (C) this));
    refreshAppearance();
  }

  @Override
  public void addOption(Option option, CompoundEdit undoSupport) {
    // Any other option code is ignored entirely, and a PB0301 option already linked is not added
    // twice.
    if (option.getCode().equals("PB0301")) {
      if (links == null)
        links = new ArrayList();
      if (!links.contains(option)) {
        links.add(option);
        refreshAppearance();
        cachedId = null;
        cachedLabel = null;
        super.addOption(option, undoSupport);
      }
    }
  }

  @Override
  public void removeOption(Option option, CompoundEdit undoSupport) {
    if (option.getCode().equals("PB0301")) {
      if (links != null) {
        for (int i = 0; i < links.size(); i++) {
          Option option_ = (Option) links.get(i);
          if (option_.equals(option)) {
            links.remove(option_);
            refreshAppearance();
            cachedId = null;
            cachedLabel = null;
          }
        }
        // The superclass is told of the removal whenever a link list exists, even if the option
        // was not in it.
        super.removeOption(option, undoSupport);
      }
    }
  }

  @Override
  public void refreshAppearance() {
    int variant = appearanceCode;
    if (links != null) {
      for (int i = 0; i < links.size(); i++) {
        Option option = (Option) links.get(i);
        if (option.getCode().equals("PB0301")) {
          // A linked PB0301 option overrides the stored appearance code with the fixed variant
          // 0xA11.
          variant = 0xA11;
        }
      }
    }
    Appearance appearance = ModelLibrary.getAppearance(getTypeName(), variant);
    shapes[0].setAppearance(appearance);
  }

  @Override
  public void setAppearance(int appearanceCode, int mode, CompoundEdit undo) {
    if ((mode & 1) == 1 && ((mode & 2) == 0 || (appearanceCode & 6) == 0))
      return;
    super.setAppearance(appearanceCode, mode, undo);
  }

  @Override
  protected String mapString(String str) {
    if (str != null) {
      if (str.equals(SIDE_SUFFIX))
        str = SIDE_SUFFIX;
    }
    return str;
  }

  @Override
  public String getTypeName() {
    String name;
    if (suffix == SIDE_SUFFIX) {
      name = "SCV";
    } else {
      name = "SCS";
    }
    return name;
  }

  @Override
  public void onList(ArrayList list, int shapeNum) {
    // Pushes points away from the centre: x by half of height minus 164, z by half of width minus
    // 180. Width 220 gives 20, so z = -90 becomes -110; a coordinate of exactly 0 moves the
    // negative way.
    float delta1x = (height - 164) / 2;
    float delta1z = (width - 180) / 2;
    for (int i = 0; i < list.size(); i++) {
      Point3f ex = (Point3f) list.get(i);
      ex.x += ex.x > 0 ? delta1x : -delta1x;
      ex.z += ex.z > 0 ? delta1z : -delta1z;
    }
  }

  @Override
  public String getLocalizedName(Locale locale) {
    if (cachedLabel == null) {
      ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
      StringBuffer label = new StringBuffer();
      try {
        label.append(bundle.getString("TYPE." + (suffix == SIDE_SUFFIX ? "SCS" : "SC")));
        label.append('-');
        label.append(suffix == SIDE_SUFFIX ? "SVSKS" : "SVKS");
        label.append('-');
        int width_ = (int) width;
        label.append(width_);
        // A fractional width shows one decimal: 120.5 gives 1205 minus 1200, so .5 is appended.
        if (width != width_) {
          label.append('.');
          label.append((int) (width * 10) - (width_ * 10));
        }
        label.append('/');
        label.append((int) height);
        label.append('-');
        label.append(bundle.getString("MATERIAL." + System180.getMaterialCode(appearanceCode)));
        if (links != null) {
          for (int i = 0; i < links.size(); i++) {
            Option option = (Option) links.get(i);
            String oid = option.getCode();
            // A missing option name stops the label here, and the partial text is cached.
            label.append(" " + bundle.getString("OPTION." + oid));
          }
        }
      } catch (MissingResourceException mre) {
      }
      cachedLabel = label.toString();
    }
    return cachedLabel;
  }

  @Override
  public String getKey() {
    if (cachedId == null) {
      StringBuffer id = new StringBuffer("SC");
      int width_ = (int) width;
      id.append(formatFourDigits(width_)); // width
      if (width != width_) {
        id.append('.');
        id.append((int) (width * 10) - (width_ * 10));
      }
      id.append(formatFourDigits(height)); // height
      padBuffer(id, 14);
      id.append(System180.getMaterialCode(appearanceCode));
      if (suffix != null)
        id.append(suffix);
      if (links != null) {
        for (int i = 0; i < links.size(); i++) {
          Option option = (Option) links.get(i);
          String oid = option.getCode();
          // Each linked option code follows a bar, so a part with PB0301 gets a key distinct from
          // one without.
          id.append("|" + oid);
        }
      }
      cachedId = id.toString();
    }
    return cachedId;
  }

  @Override
  protected void restoreState(HashMap state, int appCode) {
    super.restoreState(state, this.kind);
  }

}
