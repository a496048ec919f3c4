/*
 * Extends B6 with a three-shape variant that also takes the PB0301 option. Attaching PB0301
 * records it, recolours shape 2 through resetAppearance, passes the option to each child and to
 * the parent, then adds four C5 tops. Detaching strips the option from the children and removes
 * the C5 children. OptionKD calls go to B6 unchanged. Name, label and key follow B6's patterns
 * with B7 and FEIV, except that index 2 names carry no KD flags.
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

public class B7 extends B6 implements Externalizable, SelectionEditor {
    private static final long serialVersionUID = 0L;

    /**
     * Group count for initGroups, and the fixed version this class passes up in restoreState in
     * place of the one it receives.
     */
    protected int partCount = 3;

    static final String SIDE_LEFT_A = "LA";
    static final String SIDE_RIGHT_A = "RA";

    public B7 () {
    }

    public B7 (float width, float depth,
               int appearanceCode, String suffix) {
        // locked is left unset here. The call to initGroups runs B6's override, so the knockdown
        // frame is built too, and geometry is refreshed at the end.
        this.width = width;
        this.depth = depth;
        this.appearanceCode = appearanceCode;

        setSuffix(adjustSuffix(suffix), null);
        initGroups(partCount);
        refreshAllGeometries();
    }

    @Override
    public void addOption (Option option, CompoundEdit edit) {
        if (option instanceof OptionKD) {
            super.addOption(option, edit);
        } else if (option.getId().equals("PB0301")) {
            if (options == null) options = new ArrayList();
            if (!options.contains(option)) {
                options.add(option);
                resetAppearance();

                if (childGroup != null) {
                    for (Iterator iter = childGroup.getAllChildren(); iter.hasNext(); ) {
                        Component2 child = (Component2) iter.next();
                        child.addOption(option, edit);
                    }
                }
                super.addOption(option, edit);

                // The top lengths are rounded to one decimal: width 413.14 and depth 300 give ww
                // 413.1 and wl 713.1. Each length gets one deductible C5 and one carrying the
                // option, four in all.
                float wl = Math.round((width + depth) * 10) / 10f;
                float ww = Math.round(width * 10) / 10f;

                C5 top = new C5(ww, 71.0f, 2561);
                top.setSuffix(suffix, null);
                top.setDeductible(true);
                addC(top, null);

                top = new C5(wl, 72.0f, 2561);
                top.setSuffix(suffix, null);
                top.setDeductible(true);
                addC(top, null);

                top = new C5(ww, 71.0f, 2561);
                top.setSuffix(suffix, null);
                top.addOption(option, null);
                addC(top, null);

                top = new C5(wl, 72.0f, 2561);
                top.setSuffix(suffix, null);
                top.addOption(option, null);
                addC(top, null);
            }
        }
    }

    @Override
    public void removeOption (Option option, CompoundEdit edit) {
        if (option instanceof OptionKD) {
            super.removeOption(option, edit);
        } else if (option.getId().equals("PB0301")) {
            if (options != null) {
                for (int i = 0; i < options.size(); i++) {
                    Option o = options.get(i);
                    if (o.equals(option)) {
                        options.remove(o);
                        if (childGroup != null) {
                            Component2 child = null;
                            for (Iterator iter = childGroup.getAllChildren(); iter.hasNext(); ) {
                                child = (Component2) iter.next();
                                child.removeOption(option, edit);
                                if (child instanceof C5) {
                                    removeC(child, null);
                                }
                            }
                        }
                        resetAppearance();
                        super.removeOption(option, edit);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void resetAppearance () {
        // Shape 2 uses 2577 when any PB0301 entry is present and 2561 otherwise. Shape 0 uses the
        // component's own appearance code. Names come from getNameWithIndex(0), so they include
        // the KD flags.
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
        shapes[2].setAppearance(AppearanceFactory.getAppearance(productName, code));
    }

    /**
     * 지정한 폭 치수의 모듈이 설치 가능한지 검사한다.
     *
     * @return 동일 폭 모듈이 설치 가능한 경우 true, 불가능한 경우 false를 반환
     */
    public static boolean isAcceptableWidth (float width, int type) {
        // Under 0x10 only exactly 413.1 or 667.7 passes, while 0x100 or 0x1000 accepts any width.
        if ((type & 0x10) != 0) {
            if (width == 413.1f | width == 667.7f) {
                return true;
            }
        } else if ((type & 0x100) != 0) {
            return true;
        } else if ((type & 0x1000) != 0) {
            return true;
        }

        return false;
    }

    @Override
    public String getNameWithIndex (int index) {
        // Flags 3 give B7_LKD011_1 for index 1 but B7_L_2 for index 2.
        String name = (suffix == SIDE_LEFT) ? "B7_L" : "B7_R";
        int flags = getOptionFlags();
        if (flags != 0) {
            // 인덱스 2 형상에는 KD 표기를 붙이지 않음
            if (index != 2) {
                String binary = Integer.toBinaryString(flags);
                binary = String.format("%3s", binary).replace(' ', '0');
                name += "KD" + binary;
            }
        }
        if (index > 0) {
            name = name + '_' + index;
        }
        return name;
    }

    @Override
    public String getLocalizedName (Locale locale) {
        if (cachedLabel == null) {
            ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
            StringBuilder sb = new StringBuilder();
            try {
                sb.append(bundle.getString("TYPE.B7"));
                sb.append('-');
                sb.append("FEIV");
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
        // Same key layout as B6, with a B7 prefix.
        if (key == null) {
            StringBuilder sb = new StringBuilder("B7");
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
        // B6 raises this to at least minCount, so 3 goes to Component2, and then resyncs the frame
        // flags.
        super.restoreState(hm, partCount);
    }
}
