/*
 * Reuses N2's scene graph, geometry keys, option handling and appearance rules unchanged. Only the
 * label, which uses TYPE.N3 and "NOG", and the key prefix "N3" differ. The distinct prefix gives
 * an N3 a different key from an N2 of equal width, material and options.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class N3 extends N2 implements Externalizable {
  
  private static final long serialVersionUID = 0L;
  
  static int groupSize = 2;
  
  public N3() {
    super();
  }

  public N3(int lod, int appearanceCode) {
    // Builds the full N2 graph, which loads geometry under the same "N2." keys.
    super(lod, appearanceCode);
  }

  public String getLocalizedName(Locale locale) {
    if (cachedLabel == null) {
      ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
      StringBuffer rendering = new StringBuffer();
      try {
        rendering.append(bundle.getString("TYPE.N3"));
        rendering.append('-');
        rendering.append("NOG");
        rendering.append('-');
        rendering.append((int) (width));
        rendering.append('-');
        // As in N2, only material 3329 is looked up in the bundle.
        if (appearanceCode == 3329) {
          rendering.append(bundle.getString("MATERIAL." + System180.getMaterialId(appearanceCode)));
        }
        else {
          rendering.append(System180.getMaterialId(appearanceCode));
        }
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
      // Same layout as N2's key, so only the prefix tells the two apart.
      StringBuffer buffer = new StringBuffer("N3");
      buffer.append(formatFourDigits(width));
      padBuffer(buffer, 14);
      buffer.append(System180.getMaterialId(appearanceCode));
      if (suffix != null) {
        buffer.append(suffix);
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
    // layerCount is passed in place of portCount, matching N2.
    super.restoreState(state, layerCount);
  }

}
