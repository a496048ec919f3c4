/*
 * Represents a part whose constructors build no graph, carrying a persisted flagged boolean next
 * to the option handling shared with the other parts. Only options coded PB0301 are linked;
 * linking or unlinking one switches the first shape between 2577 and the stored code and clears
 * the cached key and label. The key includes the suffix, while the localized label does not.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class NW extends C implements Externalizable {
  private static final long serialVersionUID = 0L;

  /**
   * Saved under map key 161 by saveState and read back by restoreState.
   */
  protected boolean flagged = false;

  public NW() {
  }

  public NW(int appearanceCode) {
    this.appearanceCode = appearanceCode;
  }

  @Override
  public void addOption(Option o, CompoundEdit undoBatch) {
    // Any other code is silently ignored, as are duplicates by code.
    if (o.getCode().equals("PB0301")) {
      if (links == null) {
        links = new ArrayList();
      }
      if (!links.contains(o)) {
        links.add(o);
        this.refreshAppearance();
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
            this.refreshAppearance();
            cachedId = null; cachedLabel = null;
          }
        }
        super.removeOption(o, undoBatch);
      }
    }
  }

  @Override
  public void refreshAppearance() {
    int apc = this.appearanceCode;
    if (links != null) {
      for (int i = 0; i < links.size(); i++) {
        String oid = ((Option)links.get(i)).getCode();
        if (oid.equals("PB0301")) {
          apc = 2577;
        }
      }
    }
    // The constructors here don't build the graph, so shapes may still be null; then the computed
    // code is not applied.
    if (shapes != null) {
      shapes[0].setAppearance(Appearances.getAppearance(getTypeName(), apc));
    }
  }

  @Override
  public void setAppearance(int appearanceCode, int changeMask, CompoundEdit undoBatch) {
    // With bit 0 set, only calls that also set bit 2 and pass an odd code reach the superclass;
    // mask 5 with code 3 passes, mask 5 with code 2 returns.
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
  public String getLocalizedName(Locale locale) {
    if (cachedLabel == null) {
      ResourceBundle rb = ResourceBundle.getBundle("AT", locale);
      StringBuffer nameBuffer = new StringBuffer();
      // If a bundle key is missing, the text built so far is cached as the label.
      try {
        nameBuffer.append(rb.getString("TYPE.NW"));
        nameBuffer.append('-');
        nameBuffer.append("NW");
        nameBuffer.append('-');
        nameBuffer.append(System180.toCode(appearanceCode));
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
      StringBuffer keyBuffer = new StringBuffer("NW____________");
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

  @Override
  protected HashMap saveState() {
    HashMap map = super.saveState();
    map.put(new Integer(161), new Boolean(flagged));
    return map;
  }

  @Override
  protected void restoreState(HashMap map, int init) {
    Boolean oFlagged = (Boolean)map.get(new Integer(161));
    // An absent entry leaves the current flag unchanged before the map goes to the superclass with
    // shapeCount.
    if (oFlagged != null) {
      flagged = oFlagged.booleanValue();
    }
    super.restoreState(map, shapeCount);
  }
}
