/*
 * Holds a component identified by a fixed id string and a level, both given at construction or
 * read back by restoreState. getKey returns that id unchanged, and the label is the bundle text
 * under TYPE. plus the id. resize, setAppearance, setSuffix, reapplyAppearance and clearCache do
 * nothing here, so none of them resets the stored id or label.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class CX extends C implements Externalizable {
  private static final long serialVersionUID = 0L;
  protected int flags = 0;
  protected int level;


  public CX(){}

  public CX(String cid, int flev) {
    cachedId = cid;
    level = flev;
    buildGraph(flags);
  }

  @Override
  protected void buildGraph(int i) {
    setCapability(17);
  }

  public int getLevel() {
    return level;
  }

  @Override
  public String getTypeName() {
    return "";
  }

  @Override
  public void clearCache() {
  }

  @Override
  public void resize(float dWidth, float dHeigth, float dDepth)  {
  }

  @Override
  public void setAppearance(int fullCode, int mask, CompoundEdit ce) {
  }
  @Override
  public void reapplyAppearance(){
  }
  @Override
  public void setSuffix(String s, CompoundEdit ce) {
  }

  @Override
  public String getLocalizedName(Locale l) {
    if (cachedLabel==null) {
      ResourceBundle rb = ResourceBundle.getBundle("AT", l);
      StringBuffer label = new StringBuffer();
      try {
        label.append(rb.getString("TYPE." + cachedId));
      } catch (MissingResourceException mre) {
        // A missing key is printed and an empty label is cached.
        System.out.println("CX " + mre.getMessage());
      }
      cachedLabel = label.toString();
    }

    return cachedLabel;
  }


  @Override
  public String getKey() {
    return cachedId;
  }

  @Override
  protected HashMap saveState() {
    HashMap hm = super.saveState();

    hm.put(new Integer(0xA0), level);
    return hm;
  }


  @Override
  protected void restoreState(HashMap hm,int i) {
    Integer lvl;
    // The id is read from map key 1, and the level from key 0xA0 only when present, so a map
    // without it keeps the current level.
    cachedId = (String)hm.get(new Integer(1));
    if ((lvl = (Integer)hm.get(new Integer(0xA0)))!=null) {
      level = lvl.intValue();
    }
    super.restoreState(hm, flags);
  }

  //end class
}
