/*
 * Models a rail part that a JX frame places at the bottom ("D") or top ("U") of a column. Its
 * width and suffix set the shape name, the base key and the localized name, and one option code,
 * "PB0301", switches its appearance. Adding or removing that option updates the options list,
 * reapplies the appearance and clears cachedKey and cachedHash, so getBaseKey and getLocalizedName
 * rebuild their strings on the next call. onList stretches shared geometry points to the rail's
 * width, and resize passes on only the width.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

public class JR extends ShapeNode implements Externalizable {
    private static final long serialVersionUID = 0L;
    static final String UP = "U";
    static final String DOWN = "D";

    public JR() {
    }

    /**
     * Assigns width, suffix and appearanceId 2561 before initGraph and rebuildGeometry, so both
     * calls run with them already set.
     */
    public JR(final float width, final String suffix) {
        this.locked = true;
        this.width = width;
        this.suffix = suffix;
        this.appearanceId = 2561;
        this.initGraph(this.nodeType);
        this.rebuildGeometry();
    }

    @Override
    public void addOption(final Option option, final CompoundEdit compoundEdit) {
        // Any other option code is ignored, and so is a duplicate found by contains, so
        // super.addOption runs only for a newly added PB0301 option.
        if (option.getCode().equals("PB0301")) {
            if (this.options == null) {
                this.options = new ArrayList();
            }
            if (!this.options.contains(option)) {
                this.options.add(option);
                this.refreshAppearance();
                this.cachedKey = null;
                this.cachedHash = null;
                super.addOption(option, compoundEdit);
            }
        }
    }

    @Override
    public void removeOption(final Option option, final CompoundEdit compoundEdit) {
        // Each matching entry is removed, and each removal refreshes the appearance and clears
        // both caches. super.removeOption runs for a PB0301 option even when none was present, but
        // not while options is null.
        if (option.getCode().equals("PB0301") && this.options != null) {
            for (int i = 0; i < this.options.size(); ++i) {
                final Option existing = (Option) this.options.get(i);
                if (existing.equals(option)) {
                    this.options.remove(existing);
                    this.refreshAppearance();
                    this.cachedKey = null;
                    this.cachedHash = null;
                }
            }
            super.removeOption(option, compoundEdit);
        }
    }

    @Override
    public void refreshAppearance() {
        // The local value picks the lookup below, while the field is rewritten to 2560 or 2561.
        int appearanceId = this.appearanceId;
        if (this.options != null) {
            for (int i = 0; i < this.options.size(); ++i) {
                if (((Option) this.options.get(i)).getCode().equals("PB0301")) {
                    appearanceId = 2577;
                }
            }
        }
        // Trace: with PB0301 present, the lookup uses 2577 and the field becomes 2560. After
        // removal, that 2560 is used for one lookup, and the field returns to 2561.
        this.appearanceId = ((appearanceId == 2577) ? 2560 : 2561);
        final Appearance appearance = Appearances.getAppearance(this.getShapeName(0), appearanceId);
        // Only shapes[0] receives the appearance, which is looked up by the suffix-based shape
        // name.
        this.shapes[0].setAppearance(appearance);
    }

    @Override
    public void setAppearance(final int id, final int mask, final CompoundEdit compoundEdit) {
        // Requests whose mask has bit 0x1 set return here unless mask bit 0x4 and id bit 0x1 are
        // both set. For example, mask 0x1 stops here, while mask 0x5 with id 0x3 reaches super.
        if ((mask & 0x1) == 0x1 && ((mask & 0x4) == 0x0 || (id & 0x1) == 0x0)) {
            return;
        }
        super.setAppearance(id, mask, compoundEdit);
    }

    /**
     * Left empty, so appearances pushed down by a parent such as JX.applyAppearance do not change
     * this rail.
     */
    @Override
    public void applyAppearance(final Appearance appearance, final int mode) {
    }

    @Override
    public String getShapeName(final int index) {
        // The index is ignored. Suffix "U" gives "JRU", and a null suffix gives "JR".
        final StringBuilder sb = new StringBuilder("JR");
        if (this.suffix != null) {
            sb.append(this.suffix);
        }
        return sb.toString();
    }

    @Override
    protected String transformString(final String value) {
        if (value != null) {
            if (value.equals("U")) {
                return "U";
            }
            if (value.equals("D")) {
                return "D";
            }
        }
        return value;
    }

    @Override
    public void onList(final ArrayList list, final int flags) {
        // Points above z=90 move out by half the excess over 720 and points below z=-90 move the
        // other way. Width 900 gives shift 90, so z=100 becomes 190 and z=-100 becomes -190. Points
        // from -90 to 90 stay put, and widths under 720 pull inward.
        final float shift = (this.width - 720.0f) / 2.0f;
        for (int i = 0; i < list.size(); ++i) {
            final Point3f point3f = (Point3f) list.get(i);
            if (point3f.z > 90.0f) {
                point3f.z += shift;
            } else if (point3f.z < -90.0f) {
                point3f.z -= shift;
            }
        }
    }

    @Override
    public void resize(final float newWidth, final float newHeight, final float newDepth, final CompoundEdit compoundEdit) {
        // Only the new width is passed on; height and depth are always sent as 0.
        super.resize(newWidth, 0.0f, 0.0f, compoundEdit);
    }

    @Override
    public String getLabel() {
        return "FLR";
    }

    @Override
    public String getLocalizedName(final Locale locale) {
        // The name is built once and kept in cachedHash. A missing key stops appending, and the
        // partial string is still cached. A missing "AT" bundle throws from getBundle, which sits
        // outside the try.
        if (this.cachedHash == null) {
            final ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
            final StringBuilder sb = new StringBuilder();
            try {
                sb.append(bundle.getString("TYPE.JR"));
                sb.append('-');
                sb.append(this.getLabel());
                sb.append('-');
                // The width is truncated to an int, so 900.7 prints as 900.
                sb.append((int) this.width);
                sb.append('-');
                sb.append(bundle.getString("MATERIAL." + System180.materialCode(this.appearanceId)));
                if (this.options != null) {
                    for (int i = 0; i < this.options.size(); ++i) {
                        sb.append(" " + bundle.getString("OPTION." + ((Option) this.options.get(i)).getCode()));
                    }
                }
                if (this.suffix != null) {
                    sb.append(" " + bundle.getString("SUFFIX.JR" + this.suffix));
                }
            } catch (MissingResourceException ex) {
            }
            this.cachedHash = sb.toString();
        }
        return this.cachedHash;
    }

    @Override
    public String getBaseKey() {
        if (this.cachedKey == null) {
            final StringBuilder sb = new StringBuilder("JR");
            sb.append(padToFourDigits(this.width));
            // padTo is applied with 14 before the material code; options follow in insertion
            // order, each after a "|".
            padTo(sb, 14);
            sb.append(System180.materialCode(this.appearanceId));
            if (this.suffix != null) {
                sb.append(this.suffix);
            }
            if (this.options != null) {
                for (int i = 0; i < this.options.size(); ++i) {
                    sb.append("|" + ((Option) this.options.get(i)).getCode());
                }
            }
            this.cachedKey = sb.toString();
        }
        return this.cachedKey;
    }

    @Override
    protected void restoreState(final HashMap state, final int kind) {
        // The kind argument is ignored, and nodeType is passed instead.
        super.restoreState(state, this.nodeType);
    }
}
