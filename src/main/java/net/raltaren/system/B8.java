/*
 * Models a five-shape component whose depth is 430 or 870. A depth of 870 can be reported as 430
 * through isNarrow, which handleCommand and resize recompute from depth. getEffectiveDepth feeds
 * the label, the key and the coordinate stretch. Attaching PB0301 recolours shape 2 and adds four
 * full-width C5 tops, two of them deductible, and detaching removes every C5 child. isNarrow is
 * saved under key 164 in the state map and read back before the parent restores.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

public class B8 extends Component2 implements Externalizable {
    private static final long serialVersionUID = 0L;

    protected int partCount = 5;
    /**
     * Set from depth == 870 by handleCommand and resize, or taken from saved state.
     */
    protected boolean isNarrow;

    public B8 () {
    }

    public B8 (float width, float depth, int appearanceCode) {
        locked = true;

        this.width = width;
        this.depth = depth;
        this.appearanceCode = appearanceCode;

        initGroups(partCount);
    }

    public void handleCommand (String cmdKey, CompoundEdit edit) {
        cmdKey.substring(cmdKey.length() - 6);
        // Recomputes isNarrow from the current depth, then rebuilds geometry to match.
        isNarrow = depth == 870;
        refreshAllGeometries();
    }

    @Override
    public void resetAppearance () {
        int code = 2561;

        if (options != null) {
            for (int i = 0; i < options.size(); i++) {
                Option o = options.get(i);
                if (o.getId().equals("PB0301")) {
                    code = 2577;
                }
            }
        }
        String productName = getNameWithIndex(0);

        shapes[0].setAppearance(AppearanceFactory.getAppearance(productName, appearanceCode));
        shapes[1].setAppearance(AppearanceFactory.secondaryAppearance);
        Appearance app = AppearanceFactory.getAppearance(productName, code);
        shapes[2].setAppearance(app);
        shapes[3].setAppearance(AppearanceFactory.accessoryAppearance);
        shapes[4].setAppearance(AppearanceFactory.accessoryAppearance);
    }

    @Override
    public void setAppearance (int code, int flags, CompoundEdit edit) {
        // Same gate as B6.setAppearance: with bit 1 set, the call passes only if bit 2 is set and
        // code & 6 is nonzero.
        if (((flags & 1) == 1) && ((flags & 2) == 0 || (code & 6) == 0)) {
            return;
        }
        super.setAppearance(code, flags, edit);
    }

    protected float getEffectiveDepth () {
        // Both conditions must hold. Depth 430 always reports 430, and depth 870 reports 430 only
        // when isNarrow is set.
        return (isNarrow && depth == 870) ? 430 : depth;
    }

    @Override
    public void resize (float dw, float dh, float dd, CompoundEdit edit) {
        // All-zero deltas return early, leaving position and isNarrow unchanged. Otherwise, after
        // the parent resizes, isNarrow follows the new depth and translate gets dw/2 as its third
        // argument, so dw 90 gives 45.
        if (dw==0.0f && dh==0.0f && dd==0.0f) return;

        super.resize(dw, dh, dd, edit);
        isNarrow = depth == 870;
        translate(0, 0, dw / 2, null);
    }

    @Override
    public int getGeometryFlags (int index) {
        // Shapes 1 and 2 get 5, shapes 3 and 4 get 4, and any other index, including 0, gets 7.
        if (index == 1) return 5;
        if (index == 2) return 5;
        if (index == 3) return 4;
        if (index == 4) return 4;
        return 7;
    }

    @Override
    public String getNameWithIndex (int index) {
        String name = "B8";
        // The option flags do not enter the name: it is B8, plus _index for an index above 0.
        getOptionFlags();
        if (index > 0) {
            name = name + '_' + index;
        }
        return name;
    }

    @Override
    public void applyCoordinateList (ArrayList list, int orientation) {
        // Bit 1 of orientation moves x outward by dl, bit 4 moves z outward by wl, and bit 16 adds
        // (width - 18)/2 to z. Narrow depth 870 gives dl 125, and width 600 gives wl 210 and a
        // bit-16 shift of 291. A coordinate of exactly 0 moves in the negative direction.
        float dl = (getEffectiveDepth() - 180.0f) / 2.0f;
        float wl = (width - 180.0f) / 2.0f;

        for (int i = 0; i < list.size(); i++) {
            Point3f p = (Point3f) list.get(i);
            if ((orientation & 1) != 0) p.x += (p.x > 0.0f) ? dl : -dl;
            if ((orientation & 4) != 0) p.z += (p.z > 0.0f) ? wl : -wl;
            if ((orientation & 16) != 0) p.z += (width - 18.0f) / 2;
        }
    }

    @Override
    public void addOption (Option option, CompoundEdit edit) {
        // Only PB0301 is handled, and a duplicate is ignored. These tops use the unrounded width
        // with sizes 81 and 82.
        if (option.getId().equals("PB0301")) {
            if (options == null) {
                options = new ArrayList();
            }
            if (!options.contains(option)) {
                options.add(option);
                resetAppearance();

                super.addOption(option, edit);

                C5 top = new C5(width, 81, 2561);
                top.setDeductible(true);
                addC(top, null);
                top = new C5(width, 82, 2561);
                top.setDeductible(true);
                addC(top, null);

                top = new C5(width, 81, 2561);
                top.addOption(option, null);
                addC(top, null);
                top = new C5(width, 82, 2561);
                top.addOption(option, null);
                addC(top, null);
            }
        }
    }

    @Override
    public void removeOption (Option option, CompoundEdit edit) {
        String id = option.getId();
        if (id.equals("PB0301")) {
            if (options != null) {
                for (int i = 0; i < options.size(); i++) {
                    Option o = options.get(i);
                    if (o.equals(option)) {
                        options.remove(o);
                        if (childGroup != null) {
                            Component2 child = null;
                            for (Iterator iter = childGroup.getAllChildren(); iter.hasNext(); ) {
                                child = (Component2) iter.next();
                                if (child instanceof C5) {
                                    removeC(child, null);
                                }
                            }
                        }
                        resetAppearance();
                    }
                }
                super.removeOption(option, edit);
            }
        }
    }

    @Override public boolean canMove (float depth, int caps) {
        // Only depths of 430 and 870 pass. caps does not change the result.
        return isValidDepth(depth, caps);
    }

    public static boolean isValidDepth (float depth, int type) {
        return ((depth == 430) | (depth == 870));
    }

    @Override public boolean canRotate (float height, int caps) {
        return isValidHeight(height, caps);
    }

    public static boolean isValidHeight (float height, int type) {
        // Under 0x10, heights from 360 to 900 in steps of 90 pass, while 0x100 or 0x1000 accepts
        // any height.
        if ((type & 0x10) != 0) {
            return ((height == 360) | (height == 450) | (height == 540) |
                    (height == 630) | (height == 720) | (height == 810) | (height == 900));
        } else if ((type & 0x100) != 0) {
            return true;
        } else if ((type & 0x1000) != 0) {
            return true;
        }
        return false;
    }

    @Override public String getLocalizedName (Locale locale) {
        // Uses integer width and effective depth, so width 600 at narrow depth 870 reads 600/430.
        // The first result is returned on every later call.
        if (cachedLabel == null) {
            ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
            StringBuilder sb = new StringBuilder();
            try {
                sb.append(bundle.getString("TYPE.B8"));
                sb.append('-');
                sb.append("SFA");
                sb.append('-');
                sb.append((int) width);
                sb.append('/');
                sb.append((int) getEffectiveDepth());
                sb.append('-');
                sb.append(bundle.getString("MATERIAL." + System180.getProductCode(appearanceCode)));
            } catch (MissingResourceException ex) {
            }
            cachedLabel = sb.toString();
        }
        return cachedLabel;
    }

    @Override public String getPrefix () {
        // Built once: B8, the padded width and effective depth, four underscores and the product
        // code, with no suffix.
        if (key == null) {
            StringBuilder sb = new StringBuilder("B8");
            sb.append(padToFourDigits(width));
            sb.append(padToFourDigits(getEffectiveDepth()));
            sb.append("____");
            sb.append(System180.getProductCode(appearanceCode));
            key = sb.toString();
        }
        return key;
    }

    @Override protected HashMap getStateMap () {
        // Adds isNarrow under key 164, the key restoreState reads back.
        HashMap hm = super.getStateMap();
        hm.put(164, isNarrow);
        return hm;
    }

    @Override protected void restoreState (HashMap hm, int version) {
        // isNarrow changes only when key 164 holds a Boolean. It is set before the parent
        // restores, and partCount replaces the version.
        Object obj = hm.get(164);
        if (obj instanceof Boolean) {
            isNarrow = (Boolean) obj;
        }
        super.restoreState(hm, partCount);
    }
}
