/*
 * Describes a component by width, appearance code and linked options, and builds from them a
 * cached key and a cached localized label. resize and addOption null both caches, so the next
 * getKey or getLocalizedName call rebuilds them. resize changes only the width, and addOption
 * keeps only PB0301 options.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

/**
 * Component C6; its key holds the width, a fixed padding, the appearance code
 * and the options.
 */
public class C6 extends C implements Externalizable {
  private static final long serialVersionUID = 0L;
  protected int flags = 0;

  public C6(){}

  public C6(float inWidth, int inAppearanceCode) {
    width = inWidth;
    appearanceCode = inAppearanceCode;
    setCapability(17);
  }


  @Override
  public String getTypeName() {
    return null;
  }

  /**
   * Only a non-zero width delta changes state and clears the cached key and label.
   */
  @Override
  public void resize(float dWidth, float dHeigth, float dDepth) {
    if (dWidth!=0) {
      width += dWidth;
      cachedId = null;
      cachedLabel = null;
    }
  }

  @Override
  public void reapplyAppearance(){
  }

  /**
   * Any code other than PB0301 is ignored, and an option already present is skipped without
   * calling super.addOption.
   */
  @Override
  public void addOption(Option o, CompoundEdit ce) {
    if (o.getCode().equals("PB0301")) {
      if (links==null) {
        links = new ArrayList();
      }
      if (!links.contains(o)) {
        links.add(o);

        cachedId = null;
        cachedLabel = null;

        super.addOption(o, ce);
      }
    }
  }


  @Override
  public String getLocalizedName(Locale l) {
    if (cachedLabel==null) {
      ResourceBundle rb = ResourceBundle.getBundle("AT", l);
      StringBuffer label = new StringBuffer();
      // If a bundle key is missing, the rest is skipped and the partial text is still cached.
      try {
        //type
        label.append(rb.getString("TYPE.C6"));
        label.append('-');
        //sizes
        label.append((int)width);
        label.append('-');
        //apparence
        label.append(System180.formatAppearance(appearanceCode));

        //options
        if (links!=null) {
          for (int i=0 ; i<links.size() ; i++) {
            String op = ((Option)links.get(i)).getCode();
            label.append(" " + rb.getString("OPTION." + op));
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
    if (cachedId==null) {
      StringBuffer identifer = new StringBuffer("C6");
      identifer.append(formatFourDigits(width));
      // Eight underscores stand where no depth value is written.
      identifer.append("________");
      identifer.append(System180.formatAppearance(appearanceCode));

      if (links!=null) {
        for (int i=0 ; i<links.size() ; i++) {
          String op = ((Option)links.get(i)).getCode();
          identifer.append("|" + op);
        }
      }
      cachedId = identifer.toString();
    }

    return cachedId;
  }

  @Override
  protected void restoreState(HashMap hm,int i) {
    super.restoreState(hm, flags);
  }

  //end class
}
