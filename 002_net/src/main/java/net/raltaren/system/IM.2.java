/*
 * Models a fixed 10 by 10 by 10 part drawn with the fastener appearance. Its names combine the
 * color code with constant text and are cached after the first call. Appearance requests are
 * filtered by bit tests on layer and n before they reach the superclass.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class IM extends C implements Externalizable {

    private static final long serialVersionUID = 0L;

    public IM() {
        // default constructor for externalization
    }

    public IM(int finish) {
        width = 10;
        height = 10;
        depth = 10;
        color = finish;
        // The size comes from the inherited kind field, and it is set before rebuild.
        setSize(kind);
        rebuild();
    }

    @Override
    public void updateAppearances() {
        shapes[0].setAppearance(ModelDocument.fastenerAppearance);
    }

    @Override
    public void setAppearance(int n, int layer, CompoundEdit undo)
    {
        // blocked requests pass only when local and for a matching appearance
        if ((layer & 1) == 1 &&
            ((layer & 4) == 0 ||
            (n & 1) == 0))
        {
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
                // Only the type prefix is inside the try, so a missing "TYPE.IM" key still yields
                // the rest of the name, starting with "-HM-M8-".
                nam.append(res.getString("TYPE.IM"));
            } catch (MissingResourceException e) {
            }
            nam.append('-');
            nam.append("HM");
            nam.append('-');
            nam.append("M8");
            nam.append('-');
            nam.append(System180.toCode(color));
            nam.append('-');
            nam.append("DIN 917");
            cachedLocalizedName = nam.toString();
        }
        return cachedLocalizedName;
    }

    @Override
    public String getName() {
        if (cachedName == null) {
            StringBuilder b = new StringBuilder("IM____________");
            b.append(System180.toCode(color));
            if (suffix != null) {
                b.append(suffix);
            }
            cachedName = b.toString();
        }
        return cachedName;
    }
}
