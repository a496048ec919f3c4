/*
 * Defines a part with fixed body and fastener appearances and no selectable options, using a size
 * count of 2 both at construction and on restore. Its catalogue, localized and display names come
 * from the variant bits 0x40 and 0x80 and the color, and the last two are cached after their first
 * call.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class H5 extends H2
    implements Externalizable {

    private static final long serialVersionUID = 0L;

    protected int count = 2;

    public H5() {
        // default constructor for externalization
    }

    public H5(float length, int thread) {
        width = length;
        variant = thread;
        color = 3329;
        // The size is taken from count and applied before rebuild runs.
        setSize(count);
        rebuild();
    }

    public void addDefaultPart(CompoundEdit undo) {
        CX c = new CX("H5NS__________V_",1);
        addC(c, undo);
    }

    @Override
    public void addOption(Option option, CompoundEdit undo) {
        // no options
    }

    @Override
    public void removeOption(Option option, CompoundEdit undo) {
        // no options
    }

    @Override
    public void updateAppearances() {
        shapes[0].setAppearance(ModelDocument.bodyAppearance);
        shapes[1].setAppearance(ModelDocument.fastenerAppearance);
    }

    @Override
    public String buildName(int size) {
        StringBuilder b = new StringBuilder("H5");
        // Bit 0x40 is tested first and wins when both bits are set: variant 0xC0 with size 3 gives
        // "H5TEL_3", and variant 0x80 with size 0 gives "H5TER".
        if ((variant & 0x40) != 0) {
            b.append("TEL");
        } else if ((variant & 0x80) != 0) {
            b.append("TER");
        }
        if (size > 0) {
            b.append('_');
            b.append(size);
        }
        return b.toString();
    }

    @Override
    public String getShortCode() {
        return "SZSL";
    }

    @Override
    public String getLocalizedName(Locale locale) {
        // The result is cached on first use, so later calls return the first locale's text.
        // Everything sits inside the try, so a missing "TYPE.H5" key caches an empty string.
        if (cachedLocalizedName == null) {
            ResourceBundle res =
                        ResourceBundle.getBundle("AT", locale);
            StringBuilder nam = new StringBuilder();
            try {
                nam.append(res.getString("TYPE.H5"));
                nam.append('-');
                nam.append(getShortCode());
                nam.append('-');
                nam.append(((variant & 0x80) != 0)
                           ? "links" : "rechts");
            } catch (MissingResourceException e) {
            }
            cachedLocalizedName = nam.toString();
        }
        return cachedLocalizedName;
    }

    @Override
    public String getName() {
        if (cachedName == null) {
            StringBuilder b = new StringBuilder("H5_________T");
            b.append("_");
            // Bit 0x80 picks "L", otherwise "R", and the System180 color code comes last.
            b.append((variant & 0x80) != 0 ? "L" : "R");
            b.append(System180.toCode(color));
            cachedName = b.toString();
        }
        return cachedName;
    }

    @Override
    protected void restoreState(HashMap map, int n) {
        // The n argument is ignored, and count (2) is passed in its place.
        super.restoreState(map, count);
    }

}
