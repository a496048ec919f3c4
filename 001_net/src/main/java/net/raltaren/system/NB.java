/*
 * Represents a fixed-size part whose only accepted option is the one coded PB0301. Adding or
 * removing that option updates the links list, switches the first shape between its own appearance
 * code and 2577, clears the cached key and label, then forwards to the superclass. Key and
 * localized label are built lazily from the appearance code, suffix and linked option codes, and
 * stay cached until an option change resets them. A suffix equal to the RIGHT_CODE constant
 * selects the NBR type name used for geometry and appearance lookups.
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
import javax.vecmath.Vector3f;

public class NB extends C implements Externalizable {
  private static final long serialVersionUID = 0L;

  public NB() {
  }

  /**
   * Size 20 by 20 by 32 and appearance code 2561 are fixed here; the graph is built before the
   * transform is filled, and outerGroup receives the transform even when rotation and position are
   * both null.
   */
  public NB(AxisAngle4f rotation, Vector3f position) {
    width = 20;
    height = 20;
    depth = 32;
    this.rotation = rotation;
    this.position = position;
    appearanceCode = 2561;
    buildGraph(shapeCount);
    //graphics
    if (rotation != null) {
      transform.setRotation(rotation);
    }
    if (position != null) {
      transform.setTranslation(position);
    }
    outerGroup.setTransform(transform);
  }

  static final String LEFT_CODE = "L";
  static final String RIGHT_CODE = "R";

  public void refreshModel(String width, CompoundEdit undoBatch) {
    setShapeGeometry(Appearances.getGeometry(getTypeName(), -1, this));
    refreshAppearance();
  }

  @Override
  public void addOption(Option o, CompoundEdit undoBatch) {
    // Options with any other code are ignored and never reach the superclass; an option already
    // present, by code equality, is skipped as well.
    if (o.getCode().equals("PB0301")) {
      if (links == null) {
        links = new ArrayList();
      }
      if (!links.contains(o)) {
        links.add(o);
        refreshAppearance();
        // Both caches embed the option list, so they have to be rebuilt on next access.
        cachedId = null; cachedLabel = null;
        super.addOption(o, undoBatch);
      }
    }
  }

  @Override
  public void removeOption(Option o, CompoundEdit undoBatch) {
    if (o.getCode().equals("PB0301")) {
      if (links != null) {
        for (int i = 0; i < links.size(); i++) {
          Option oa = (Option)links.get(i);
          if (oa.equals(o)) {
            links.remove(oa);
            refreshAppearance();
            cachedId = null; cachedLabel = null;
          }
        }
        // Forwarded whenever the list exists, even if no matching option was found in it.
        super.removeOption(o, undoBatch);
      }
    }
  }

  @Override
  public void refreshAppearance() {
    int apc = appearanceCode;//default
    if (links != null) {
      for (int i = 0; i < links.size(); i++) {
        String oid = ((Option)links.get(i)).getCode();
        if (oid.equals("PB0301")) {
          apc = 2577;
        }
      }
    }
    String typeName = getTypeName();
    Appearance app = Appearances.getAppearance(typeName, apc);
    shapes[0].setAppearance(app);
  }

  @Override
  public void setAppearance(int appearanceCode, int changeMask, CompoundEdit undoBatch) {
    // With bit 0 of the mask set, the change goes through only if bit 2 is also set and the code
    // is odd: mask 5 with 2561 passes, while mask 1, or an even code, returns here.
    if ((changeMask&1) == 1) {
      if (((changeMask&4) == 0) || ((appearanceCode&1) == 0)) {
        return;
      }
    }
    super.setAppearance(appearanceCode, changeMask, undoBatch);
  }

  @Override
  public void resize(float width, float height, float depth) {
  }

  @Override
  protected String mapString(String type) {
    // Maps L and R to the shared constants, so getTypeName can compare the suffix by reference.
    if (type != null) {
      if (type.equals("L")) {
        return LEFT_CODE;
      }
      if (type.equals("R")) {
        return RIGHT_CODE;
      }
    }
    return type;
  }

  @Override
  public String getTypeName() {
    if (suffix == RIGHT_CODE) {
      return "NBR";
    }
    return "NB";
  }

  @Override
  public String getLocalizedName(Locale locale) {
    if (cachedLabel == null) {
      ResourceBundle rb = ResourceBundle.getBundle("AT", locale);
      StringBuffer nameBuffer = new StringBuffer();
      // A missing bundle key stops the build at that point, and the partial text is still cached
      // as the label.
      try {
        nameBuffer.append(rb.getString("TYPE.NB"));
        nameBuffer.append('-');
        nameBuffer.append("NB");
        nameBuffer.append('-');
        nameBuffer.append(System180.toCode(appearanceCode));
        if (suffix != null) {
          nameBuffer.append('-');
          nameBuffer.append(rb.getString("SUFFIX."+suffix));
        }
        if (links != null) {
          for (int i = 0; i < links.size(); i++) {
            String oid = ((Option)links.get(i)).getCode();
            nameBuffer.append(" "+rb.getString("OPTION."+oid));
          }
        }
      } catch (MissingResourceException e) {
      }
      cachedLabel = nameBuffer.toString();
    }
    return cachedLabel;
  }

  @Override
  public String getKey() {
    if (cachedId == null) {
      StringBuffer keyBuffer = new StringBuffer("NB____________");
      keyBuffer.append(System180.toCode(appearanceCode));
      if (suffix != null) {
        keyBuffer.append(suffix);
      }
      if (links != null) {
        for (int i = 0; i < links.size(); i++) {
          String oid = ((Option)links.get(i)).getCode();
          keyBuffer.append("|"+oid);
        }
      }
      cachedId = keyBuffer.toString();
    }
    return cachedId;
  }
}
