/*
 * Describes a component by width, depth, appearance code, suffix and a list of linked options, and
 * builds from them a cached key string and a cached localized label. resize and addOption change
 * that state and null both caches, so the next getKey or getLocalizedName call rebuilds them.
 * resize changes only the width, and addOption accepts only options coded PB0301.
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
 * Component C5; its key holds the width, the depth, the appearance code,
 * the suffix and the options.
 */
public class C5 extends C implements Externalizable {
  private static final long serialVersionUID = 0L;
  protected int flags = 0;

  public C5(){}

  public C5(float inWidth, float inDepth, int inAppearanceCode) {
    width = inWidth;
    depth = inDepth;
    appearanceCode = inAppearanceCode;

    setCapability(17);
  }


  @Override
  public String getTypeName() {
    return null;
  }

  /**
   * Height and depth deltas are ignored, and a zero width delta leaves both caches in place.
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
   * Other option codes are dropped without reaching super.addOption, and an option already in
   * links (by equals) is skipped, so the parent sees each new PB0301 option once.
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
      // A missing bundle key ends the building early, but the partial label built so far is still
      // cached below.
      try {
        //type
        label.append(rb.getString("TYPE.C5" + formatFourDigits(depth)));
        label.append('-');
        //sizes
        if (depth==51.0f | depth==52.0f) {
          label.append(width==290.0f?(String)rb.getString("SUFFIX.SIZE_M"):(width==470.0f?rb.getString("SUFFIX.SIZE_L"):(Object)width));
        } else {
          label.append(width);
        }
        label.append('-');
        //apparence
        label.append(System180.formatAppearance(appearanceCode));
        //modifier
        if (suffix!=null) {
          label.append('-');
          label.append(rb.getString("SUFFIX." + suffix));
        }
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
      StringBuffer identifer = new StringBuffer("C5");
      identifer.append(formatFourDigits((int)width));
      // Keeps one decimal of a fractional width: 290.75 gives (int)2907.5 - 2900 = 7, so the whole
      // part is followed by .7.
      if (width!=(int)width) {
        identifer.append('.');
        identifer.append(((int)(width*10))-((int)width*10));
      }
      padBuffer(identifer, 10);
      identifer.append(formatFourDigits(depth));
      identifer.append(System180.formatAppearance(appearanceCode));
      if (suffix!=null) {
        identifer.append(suffix);
      }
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
