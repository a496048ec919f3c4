/*
 * Models a fixed-size part, 64.5 by 63 by 2, whose appearance switches with the "PB0301" option
 * code. Adding or removing that option updates the options list, looks up a new appearance for
 * shapes[0] and clears cachedKey and cachedHash, so getBaseKey and getLocalizedName rebuild.
 * widthUnits, heightUnits, depthOffset and lift are only stored here, saved and restored under
 * state keys 160–163.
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

public class KDA extends ShapeNode implements Externalizable {
    private static final long serialVersionUID = 0L;
    /**
     * Graph kind, set to 1 by every constructor and used for initGraph and super.restoreState.
     */
    protected int variant;
    int widthUnits;
    int heightUnits;
    float depthOffset;
    float lift;

    /**
     * Externalizable creates objects through a public no-argument constructor before reading them.
     * This form builds no graph and leaves the unit counts at 0.
     */
    public KDA() {
        this.variant = 1;
        this.depthOffset = 0.0f;
        this.lift = 0.0f;
    }

    /**
     * The size is fixed whatever units are passed; the units are kept for state only.
     */
    public KDA(final int widthUnits, final int heightUnits) {
        this.variant = 1;
        this.depthOffset = 0.0f;
        this.lift = 0.0f;
        this.widthUnits = widthUnits;
        this.heightUnits = heightUnits;
        this.width = 64.5f;
        this.depth = 63.0f;
        this.height = 2.0f;
        this.appearanceId = 2561;
        this.initGraph(this.variant);
        this.rebuildGeometry();
    }

    /**
     * Delegates to the two-argument form first, so depthOffset and lift are set only after the
     * geometry is built.
     */
    public KDA(final int widthUnits, final float depthOffset, final float lift, final int heightUnits) {
        this(widthUnits, heightUnits);
        this.depthOffset = depthOffset;
        this.lift = lift;
    }

    @Override
    public void addOption(final Option option, final CompoundEdit compoundEdit) {
        // Other option codes and duplicates are ignored, and super.addOption runs only for a newly
        // added PB0301 option.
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
        // super.removeOption runs for PB0301 even when no entry matched, but not while options is
        // null.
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
        // appearanceId itself is never changed here. The lookup uses 2577 while a PB0301 option is
        // present and the stored appearanceId otherwise.
        int appearanceId = this.appearanceId;
        if (this.options != null) {
            for (int i = 0; i < this.options.size(); ++i) {
                if (((Option) this.options.get(i)).getCode().equals("PB0301")) {
                    appearanceId = 2577;
                }
            }
        }
        final Appearance appearance = Appearances.getAppearance(this.getShapeName(0), appearanceId);
        this.shapes[0].setAppearance(appearance);
    }

    @Override
    public void setAppearance(final int id, final int mask, final CompoundEdit compoundEdit) {
        // mask 0x1 returns early, while mask 0x5 with an odd id reaches super.
        if ((mask & 0x1) == 0x1 && ((mask & 0x4) == 0x0 || (id & 0x1) == 0x0)) {
            return;
        }
        super.setAppearance(id, mask, compoundEdit);
    }

    /**
     * Empty, so the constructor's fixed size never changes.
     */
    @Override
    public void resize(final float newWidth, final float newHeight, final float newDepth, final CompoundEdit compoundEdit) {
    }

    @Override
    public String getLabel() {
        return "GKDI";
    }

    @Override
    public String getLocalizedName(final Locale locale) {
        // Cached after the first build. A missing key leaves a partial name cached, and a missing
        // "AT" bundle throws from getBundle, which sits outside the try.
        if (this.cachedHash == null) {
            final ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
            final StringBuilder sb = new StringBuilder();
            try {
                sb.append(bundle.getString("TYPE.KDA"));
                sb.append('-');
                sb.append(this.getLabel());
                sb.append('-');
                sb.append(System180.materialCode(this.appearanceId));
                if (this.options != null) {
                    for (int i = 0; i < this.options.size(); ++i) {
                        sb.append(" " + bundle.getString("OPTION." + ((Option) this.options.get(i)).getCode()));
                    }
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
            // The size part is a fixed string, so every KDA key differs only in the material code
            // and option codes.
            final StringBuilder sb = new StringBuilder("KDA__64.5___63");
            sb.append(System180.materialCode(this.appearanceId));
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
    protected HashMap collectState() {
        final HashMap state = super.collectState();
        state.put(160, this.widthUnits);
        state.put(161, this.heightUnits);
        state.put(162, this.depthOffset);
        state.put(163, this.lift);
        return state;
    }

    @Override
    protected void restoreState(final HashMap state, final int kind) {
        // Missing or mistyped entries keep the current values. kind is ignored, and variant is
        // passed to super.
        final Object widthValue = state.get(160);
        if (widthValue instanceof Integer) {
            this.widthUnits = (int) widthValue;
        }
        final Object heightValue = state.get(161);
        if (heightValue instanceof Integer) {
            this.heightUnits = (int) heightValue;
        }
        final Object depthValue = state.get(162);
        if (depthValue instanceof Float) {
            this.depthOffset = (float) depthValue;
        }
        final Object liftValue = state.get(163);
        if (liftValue instanceof Float) {
            this.lift = (float) liftValue;
        }
        super.restoreState(state, this.variant);
    }
}
