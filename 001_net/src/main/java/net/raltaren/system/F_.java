/*
 * Defines a single-shape component built through the Component2 constructor with appearance code
 * 2561, its height field then forced to 20, and a fixed shadow quad added when geometry is set.
 * Only option "PB0301" is accepted; linking or unlinking it switches the shown appearance to or
 * from 2577 and clears cachedId and cachedLabel. getKey and getLocalizedName both embed
 * System180.toCode(appearanceCode) and are cached until an option change resets them.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class F_ extends Component2 implements Externalizable {

    private static final long serialVersionUID = 0;

    // no-arg constructor for serialization
    public F_() {
    }

    /*
     * F_
     */
    public F_(float width, float height, float depth, AxisAngle4f rotation, Vector3f vector) {
        // The caller's height reaches super unchanged; the field is overwritten with 20 only after
        // super returns.
        super(width, height, depth, rotation, vector, 2561);
        // height is fixed at 20
        this.height = 20f;
    }

    /*
     * Add Option
     */
    @Override
    public void addOption(Option mo, CompoundEdit ce) {
        // Codes other than "PB0301" are ignored, and contains keeps the option from being linked
        // twice.
        if (mo.getCode().equals("PB0301")) {
            if (links == null) {
                links = new ArrayList<Option>();
            }
            if (!links.contains(mo)) {
                links.add(mo);
                refreshAppearance();
                // Clearing both caches forces getKey and getLocalizedName to include the new
                // option on their next call.
                cachedId = null;
                cachedLabel = null;
                super.addOption(mo, ce);
            }
        }
    }

    /*
     * Remove Option
     */
    @Override
    public void removeOption(Option mo, CompoundEdit ce) {
        // super.removeOption runs whenever links exists, even if no entry matched.
        if (mo.getCode().equals("PB0301")) {
            if (links != null) {
                for (int i = 0; i < links.size(); i++) {
                    Option back = (Option) links.get(i);
                    if (back.equals(mo)) {
                        links.remove(back);
                        refreshAppearance();
                        cachedId = null;
                        cachedLabel = null;
                    }
                }
                super.removeOption(mo, ce);
            }
        }
    }

    /*
     * Update Appearance
     */
    @Override
    public void refreshAppearance() {
        // The local copy keeps the stored code unchanged; only shape 0 is repainted, with 2577
        // while "PB0301" is linked.
        int appearanceCode = this.appearanceCode;
        if (links != null) {
            for (int i = 0; i < links.size(); i++) {
                Option option = (Option) links.get(i);
                if (option.getCode().equals("PB0301")) {
                    appearanceCode = 2577;
                }
            }
        }
        Appearance appearance = Appearances.getAppearance(getTypeName(), appearanceCode);
        shapes[0].setAppearance(appearance);
    }

    /*
     * Set Appearance
     */
    @Override
    public void setAppearance(int pCode, int mask, CompoundEdit ce) {
        // Drops the request when mask bit 0 is set and pCode bit 0 is clear; for example mask 1
        // with pCode 0 returns, while mask 2 passes whatever pCode is.
        if ((mask & 1) == 1 && ((pCode & 1) == 0)) {
            return;
        } else {
            super.setAppearance(pCode, mask, ce);
        }
    }

    /*
     * Set Shape Geometry
     */
    @Override
    public void setShapeGeometry(Geometry pGeometry) {
        // main shape
        shapes[0].setGeometry(pGeometry);
        // A four-corner quad at y = -23 spanning x from -12 to 28 and z from -15 to 15, attached
        // to innerGroup so it follows that group's transform.
        innerGroup.addChild(new ShadowGroup(new Point3f[] {
                    new Point3f(-12f, -23f, 15f),
                    new Point3f(-12f, -23f, -15f),
                    new Point3f(28f, -23f, -15f),
                    new Point3f(28f, -23f, 15f)}));
    }

    /*
     * Get Localized Name
     */
    @Override
    public String getLocalizedName(Locale locale) {
        if (cachedLabel == null) {
            // getBundle is outside the try, so a missing "AT" bundle throws out of this method
            // instead of being caught.
            ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
            StringBuffer buffer = new StringBuffer();
            try {
                // The label reads the localized type text, "-FS-", the code from
                // System180.toCode(appearanceCode), then each option's localized name after a
                // space.
                buffer.append(bundle.getString("TYPE.F_"));
                buffer.append('-');
                buffer.append("FS");
                buffer.append('-');
    
                buffer.append(System180.toCode(appearanceCode));
    
                if (links != null) {
                    for (int i = 0; i < links.size(); i++) {
                        Option mo = (Option) links.get(i);
                        String moCode = mo.getCode();
                        String moName = bundle.getString("OPTION." + moCode);
                        buffer.append(" " + moName);
                    }
                }
            } catch (MissingResourceException me) {
            }
            // A missing bundle key leaves the text built so far, and that partial label is cached.
            cachedLabel = buffer.toString();
        }
        return cachedLabel;
    }

    /*
     * Get Key
     */
    @Override
    public String getKey() {
        if (cachedId == null) {
            // The key is this fixed underscore-padded prefix, the appearance code text, the suffix
            // if set, then "|" and each option code.
            StringBuffer buffer = new StringBuffer("F_____________");
    
            buffer.append(System180.toCode(appearanceCode));
    
            if (suffix != null) {
                buffer.append(suffix);
            }
            if (links != null) {
                for (int i = 0; i < links.size(); i++) {
                    Option mo = (Option) links.get(i);
                    String moCode = mo.getCode();
                    buffer.append("|" + moCode);
                }
            }
            cachedId = buffer.toString();
        }
        return cachedId;
    }
}
