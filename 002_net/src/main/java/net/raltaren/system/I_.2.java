/*
 * Models a part drawn with the fastener appearance that refuses resizing and reports itself as not
 * rotatable. Its names are built from depth and color and cached after the first call. Appearance
 * requests that have bit 1 of layer set reach the superclass only with bit 4 set and n equal to
 * 2561.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class I_ extends C implements Externalizable {

    private static final long serialVersionUID = 0L;

    @Override
    public void resize(float w, float h, float d, CompoundEdit undo) {
        // disallow resizing
    }

    @Override
    public void updateAppearances() {
        shapes[0].setAppearance(ModelDocument.fastenerAppearance);
    }

    @Override
    public void setAppearance(int n, int layer, CompoundEdit undo) {
        // blocked requests pass only when local and for a matching appearance
        if ((layer & 1) == 1 &&
            ((layer & 4) == 0 ||
             n != 2561)) {
            return;
        }
        super.setAppearance(n, layer, undo);
    }

    @Override
    public String getLocalizedName(Locale locale) {
        if (cachedLocalizedName == null) {
            ResourceBundle res =
                        ResourceBundle.getBundle("AT", locale);
            StringBuilder nam = new StringBuilder();
            try {
                // Only the type prefix is guarded, so a missing "TYPE.I_" key still yields the
                // text from "-IS-M8x" onward.
                nam.append(res.getString("TYPE.I_"));
            } catch (MissingResourceException e) {
            }
            nam.append('-');
            nam.append("IS");
            nam.append('-');
            nam.append("M8x");
            // The cast truncates, so depth 16.7 gives "M8x16".
            nam.append((int) depth);
            nam.append('-');
            nam.append(System180.toCode(color));
            nam.append('-');
            nam.append("ISO 7380");
            cachedLocalizedName = nam.toString();
        }
        return cachedLocalizedName;
    }

    @Override
    public String getName() {
        if (cachedName == null) {
            StringBuilder b = new StringBuilder("I_");
            // Depth is encoded through dimensionCode, followed by eight underscores and then the
            // color code.
            b.append(dimensionCode(depth));
            b.append("________");
            b.append(System180.toCode(color));
            if (suffix != null) {
                b.append(suffix);
            }
            cachedName = b.toString();
        }
        return cachedName;
    }
    
    @Override
    public boolean isRotatable() {
        return false;
    }
    
    public void reset() {
    }

}
