/*
 * Models a left- or right-handed component built around a three-slot knockdown frame.
 * clearSelection builds an OptionSwitchGroup whose slots hold OptionKD options with bit values 1,
 * 2 and 4. selectCM toggles a slot and, for commands containing K, adds or removes matching KDA
 * children, while addOption and removeOption keep the options list in step and refresh geometry.
 * The bits from getOptionFlags set both the frame flags and the KD part of the name from
 * getNameWithIndex. getPrefix and getLocalizedName build cached key and label strings, and
 * applyCoordinateList stretches template points to the real width and depth.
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

import org.jogamp.vecmath.Point3f;

public class B6 extends Component2 implements Externalizable, SelectionEditor {
    private static final long serialVersionUID = 0L;

    /**
     * Side markers. Code in this class treats any suffix other than SIDE_LEFT, including null, as
     * the right side.
     */
    static final String SIDE_LEFT = "L";
    static final String SIDE_RIGHT = "R";

    /**
     * Group count the constructor passes to initGroups, and the lowest version restoreState passes
     * up.
     */
    protected int           minCount = 2;
    /**
     * Recreated on every clearSelection call and null before the first one.
     */
    protected OptionSwitchGroup frame;                  // knockdown base

    public B6 () {
    }

    /**
     * Width, depth and appearance code must be set before initGroups, because initGroups runs
     * clearSelection, which sizes the frame from width and depth and picks its geometry by suffix.
     */
    public B6 (float width, float depth,
               int appearanceCode, String suffix) {
        locked = true;

        this.width = width;
        this.depth = depth;
        this.appearanceCode = appearanceCode;

        setSuffix(adjustSuffix(suffix), null);
        initGroups(minCount);
    }

    @Override protected void initGroups (int count) {
        super.initGroups(count);
        // clearSelection adds the frame under pivotGroup, so it runs only after the parent has set
        // up the groups.
        clearSelection();
    }

    public void addHandles (String cmdKey, CompoundEdit edit) {
        // Geometry is refreshed before each new shelf copies faces. Depth below S2.duplexDepth
        // gives 4 shelves, otherwise 8.
        refreshAllGeometries();
        int count = (depth < S2.duplexDepth) ? 4 : 8;
        for (int i = 0; i < count; i++) {
            C2 shelf = new C2(5.0f, 0, 16.0f);
            shelf.setFaces(faces);
            addC(shelf, edit);
        }
    }

    @Override public void clearSelection() {
        // Slots 0 to 2 get bit values 1, 2 and 4, and the shape names end in the same bit as three
        // binary digits: 1 gives "001" and 4 gives "100".
        // A rebuild (after a resize) replaces the old group; the new one is filled before it goes
        // into the scene, because a live group takes no new TransformGroup children.
        if (frame != null) {
            pivotGroup.removeChild(frame);
        }
        // The new group gets the current option bits, so a rebuild keeps the chosen knockdown
        // slots.
        frame = new OptionSwitchGroup(3, width, 0, depth);

        String productName = (suffix == SIDE_LEFT) ? "BE_L" : "BE_R";
        OptionCM opt = new OptionKD(1, 1, 0.0f, 0.0f, 0);
        frame.setOption(0, opt, AppearanceFactory.getGeometry("CM" + productName + "001", 7, this));
        opt = new OptionKD(2, 2, 0.0f, 0.0f, 0);
        frame.setOption(1, opt, AppearanceFactory.getGeometry("CM" + productName + "010", 7, this));
        opt = new OptionKD(4, 4, 0.0f, 0.0f, 0);
        frame.setOption(2, opt, AppearanceFactory.getGeometry("CM" + productName + "100", 7, this));
        frame.setFlags(getOptionFlags());
        pivotGroup.addChild(frame);
    }

    @Override
    public void setSelectedIndex (int flags) {
        // Mask 7 (all three slot bits) is applied only when bit 1 is set, width + depth is at
        // least 270 and depth is at least 218. For example, width 60 with depth 218 sums to 278
        // and passes, but depth 210 fails whatever the width. Every other case applies 0.
        if (((flags & 1) != 0) && (width + depth >= 270) && (depth >= 218)) {
            frame.applyFlags(7);
        } else {
            frame.applyFlags(0);
        }
    }

    @Override
    public void selectCM (int id, String cmdKey, CompoundEdit edit) {
        // The branch follows the slot state read before the toggle. If the slot was selected, the
        // option is attached and, when cmdKey contains K, KDA parts are placed for its bit.
        // Otherwise the matching KDA children are removed and the option is detached.
        super.selectCM(id, cmdKey, edit);

        int flags = cmdKey.contains("K") ? 1 : 0;
        OptionCM opt = (OptionCM) frame.options[id];
        // rowCount is compared against the slot bits 1, 2 and 4, and spacing and offset become
        // posX and posY, which are used later to find the KDA children to remove.
        int type = opt.rowCount;
        float posX = opt.spacing;
        float posY = opt.offset;
        boolean active = frame.isSelected(id);
        frame.setSelected(id, !active);

        if (active) {
            if ((flags & 1) != 0) {
                // Left: turned 180 degrees at z = -((width + depth)/2 - 39.5). Width 400 and depth
                // 300 give -310.5. Right: turned 45 degrees, x = -22, z = width/2 - 34.
                if (type == 1) {
                    KDA kd = new KDA(type, 1);
                    float tx = 22;
                    float ty = 34;
                    kd.setRotation(0, (suffix == SIDE_LEFT) ? 180 : 45, 0);
                    kd.setTranslation((suffix == SIDE_LEFT) ? 0 : -tx, 8,
                                      (suffix == SIDE_LEFT) ? -((width + depth) / 2 - 39.5f) : width / 2 - ty);
                    // In metal mode 2577 each new part also gets AppearanceFactory.optionPb.
                    if (bi.getMetalMode() == 2577) kd.addOption(AppearanceFactory.optionPb, null);
                    addC(kd, null);
                } else if (type == 2) {
                    KDA kd = new KDA(type, 1);
                    float tx = 22;
                    float ty = 34;
                    kd.setRotation(0, (suffix == SIDE_LEFT) ? -45 : 180, 0);
                    kd.setTranslation((suffix == SIDE_LEFT) ? tx : 0, 8,
                                      (suffix == SIDE_LEFT) ? width / 2 - ty : -((width + depth) / 2 - 39.5f));
                    if (bi.getMetalMode() == 2577) kd.addOption(AppearanceFactory.optionPb, null);
                    addC(kd, null);
                } else if (type == 4) {
                    // Type 4 places two parts 63 apart along z around zOffset, the second turned
                    // 180 degrees. For depth 300, x is ±39 and zOffset is -39 + 64 = 25, so the
                    // parts sit at z -6.5 and 56.5.
                    float xOffset = (suffix == SIDE_LEFT) ? depth / 2 - 111 : -(depth / 2 - 111);
                    float zOffset = (suffix == SIDE_LEFT) ?
                        -(depth / 2 - 111) + 64 : -(depth / 2 - 111) + 64;

                    KDA kd = new KDA(type, posX, posY, 1);
                    kd.setTranslation(xOffset, 8, zOffset - 31.5f);
                    if (bi.getMetalMode() == 2577) kd.addOption(AppearanceFactory.optionPb, null);
                    addC(kd, null);

                    kd = new KDA(type, posX, posY, 1);
                    kd.setRotation(0, 180, 0);
                    kd.setTranslation(xOffset, 8, zOffset + 31.5f);
                    if (bi.getMetalMode() == 2577) kd.addOption(AppearanceFactory.optionPb, null);
                    addC(kd, null);
                }
            }
            addOption(opt, edit);
        } else {
            if (childGroup != null) {
                // Removes each KDA child whose type matches the slot bit, whose flags are 1 and
                // whose posX and posY match the slot's.
                for (Iterator iter = childGroup.getAllChildren(); iter.hasNext(); ) {
                    Object obj = iter.next();
                    if ((obj instanceof KDA) &&
                        (((KDA) obj).type == type) &&
                        (((KDA) obj).flags == 1) &&
                        (((KDA) obj).posX == posX) &&
                        (((KDA) obj).posY == posY)) {
                        removeC((KDA) obj, null);
                    }
                }
            }
            removeOption(opt, edit);
        }
    }

    @Override
    public void addOption (Option option, CompoundEdit edit) {
        if (option instanceof OptionKD) {
            if (options == null) options = new ArrayList();
            if (!options.contains(option)) {
                options.add(option);
                refreshAllGeometries();
                super.addOption(option, edit);
            }
        } else if (option.getId().equals("PB0301")) {
            super.addOption(option, edit);
        }
    }

    // knockdown 옵션 부착해제
    @Override
    public void removeOption (Option option, CompoundEdit edit) {
        // Entries equal to the option are dropped, with geometry refreshed after each, and the
        // parent is told once whenever the list exists. PB0301 is first stripped from each child,
        // and nothing happens if there is no child group.
        if (option instanceof OptionKD) {
            if (options != null) {
                for (int i = 0; i < options.size(); i++) {
                    Option o = options.get(i);
                    if (o.equals(option)) {
                        options.remove(o);
                        refreshAllGeometries();
                    }
                }
                super.removeOption(option, edit);
            }
        } else if (option.getId().equals("PB0301")) {
            if (childGroup != null) {
                for (Iterator iter = childGroup.getAllChildren(); iter.hasNext(); ) {
                    Component2 child = (Component2) iter.next();
                    child.removeOption(option, edit);
                }
                super.removeOption(option, edit);
            }
        }
    }

    @Override
    protected String adjustSuffix (String suffix) {
        if (suffix != null) {
            if (suffix.equals(SIDE_LEFT)) {
                return SIDE_LEFT;
            } else if (suffix.equals(SIDE_RIGHT)) {
                return SIDE_RIGHT;
            }
        }
        return suffix;
    }

    @Override
    public void setAppearance (int productCode, int flags, CompoundEdit edit) {
        // With flag bit 1 clear the call always goes to the parent. With bit 1 set it goes through
        // only if bit 2 is also set and productCode shares a bit with 6. For example, flags 3 with
        // code 2 passes, but flags 1, or flags 3 with code 8, returns early.
        if (((flags & 1) == 1) && ((flags & 2) == 0 || (productCode & 6) == 0)) {
            return;
        }

        super.setAppearance(productCode, flags, edit);
    }

    @Override
    public String getNameWithIndex (int index) {
        // The option flags are written as three zero-padded binary digits after KD, and an index
        // above 0 adds _index. Flags 5 on the left give B6_LKD101. No flags on the right with
        // index 2 give B6_R_2.
        String name = (suffix == SIDE_LEFT) ? "B6_L" : "B6_R";
        int flags = getOptionFlags();
        if (flags != 0) {
            String binary = Integer.toBinaryString(flags);
            binary = String.format("%3s", binary).replace(' ', '0');
            name += "KD" + binary;
        }
        if (index > 0) {
            name = name + '_' + index;
        }
        return name;
    }

    @Override
    public void applyCoordinateList (ArrayList list, int orientation) {
        // Points are moved in place. A point beyond ±70 in x moves outward by dl = (depth -
        // 210)/2, so depth 250 gives 20. A point below -80 in z moves by -(width + depth - 720)/2.
        // Points with z between -80 and 80 get the knockdown offsets.
        float dl = (depth - 210.0f) / 2.0f;
        float wl = (width + depth - 720.0f) / 2.0f;

        for (int i = 0; i < list.size(); i++) {
            Point3f p = (Point3f) list.get(i);
            float ox = 0.0f;
            float oz = 0.0f;
            if (p.x > 70.0f) {
                ox += dl;
            } else if (p.x < -70.0f) {
                ox -= dl;
            }
            
            if (p.z > 80.0f) {
                if (suffix == SIDE_LEFT) {
                    // p.x cancels, leaving a shift of width/2 + ox - 267 on the left and width/2 -
                    // ox - 267 on the right. Width 600 with ox 0 gives 33.
                    float nw = width / 2 + (p.x + ox) - (255 + p.x);
                    oz += nw - 12.0f;
                } else {
                    float nw = width / 2 - (p.x + ox) - (255 - p.x);
                    oz += nw - 12.0f;
                }
            } else if (p.z < -80.0f) {
                oz -= wl;
            } else {
                float kddx = depth / 2 - 111;
                // Reduces to 3 - depth/4 whatever the width, so depth 300 gives -72.
                float kddz = (width + depth / 2 + 6) / 2 - (width + depth) / 2;
                if (suffix == SIDE_LEFT) {
                    ox += kddx;
                    oz += kddz;
                } else {
                    ox -= kddx;
                    oz += kddz;
                }
            }
            p.x += ox;
            p.z += oz;
        }
    }

    /**
     * 지정된 폭의 모듈이 사용 가능한지 검사한다.
     */
    public static boolean isMediumWidth (float width, int type) {
        // The type bits are tested in order. Under 0x10 only a width of exactly 413.1 passes, and
        // the later bits are then not consulted. 0x100 or 0x1000 accepts any width.
        if ((type & 0x10) != 0) {
            if (width == 413.1f) return true;
        } else if ((type & 0x100) != 0) {
            return true;
        } else if ((type & 0x1000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * 지정된 측면 치수의 모듈이 사용 가능한지 검사한다.
     *
     * @return 사용 가능한 경우 true, 불가능한 경우 false를 반환
     */
    public static boolean isFittingWidth (float width, float depth, int type) {
        if ((type & 0x10) != 0) {
            // Under 0x10, width + depth must also stay below 810: 413.1 with depth 390 (803.1)
            // passes, and with depth 400 it fails.
            if (width == 413.1f && width + depth < 810) return true;
        } else if ((type & 0x100) != 0) {
            return true;
        } else if ((type & 0x1000) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public String getLocalizedName (Locale locale) {
        // Builds type-FEI[-M|-L]-width/depth-material[-side]. Width is rounded to one decimal
        // first, so 413.14 is labelled M as 413.1. A missing key stops the appending but keeps
        // what was built so far, and the first result is returned on every later call.
        if (cachedLabel == null) {
            ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
            StringBuilder sb = new StringBuilder();
            try {
                sb.append(bundle.getString("TYPE.B6"));
                sb.append('-');
                sb.append("FEI");
                float approxWidth = Math.round(width * 10) / 10.0f;
                if (approxWidth == 413.1f) {
                    sb.append("-M");
                } else if (approxWidth == 667.7f) {
                    sb.append("-L");
                }
                sb.append('-');
                sb.append(approxWidth);
                sb.append('/');
                sb.append((int) depth);
                sb.append('-');
                sb.append(bundle.getString("MATERIAL." + System180.getProductCode(appearanceCode)));
                if (suffix != null) {
                    sb.append('-');
                    sb.append(bundle.getString("SUFFIX." + suffix));
                }
            } catch (MissingResourceException ex) {
            }
            cachedLabel = sb.toString();
        }
        return cachedLabel;
    }

    @Override
    public String getPrefix () {
        // The key is built once and then reused. A fractional width adds its first decimal after a
        // dot, so width 450.5 gives 4505 - 4500 = 5. The product code and any suffix close the
        // key.
        if (key == null) {
            StringBuilder sb = new StringBuilder("B6");
            int iw = (int) width;
            sb.append(padToFourDigits(iw));
            if (width != iw) {
                sb.append('.');
                sb.append((int) (width * 10) - iw * 10);
            }
            sb.append(padToFourDigits(depth));
            padUnderscores(sb, 14);
            sb.append(System180.getProductCode(appearanceCode));
            if (suffix != null) {
                sb.append(suffix);
            }
            key = sb.toString();
        }
        return key;
    }

    @Override
    protected void restoreState (HashMap hm, int version) {
        // The version passed up is at least minCount. The frame then takes the option flags as
        // they stand after the parent's restore.
        super.restoreState(hm, Math.max(version, minCount));
        int flags = getOptionFlags();
        frame.setFlags(flags);
    }
}
