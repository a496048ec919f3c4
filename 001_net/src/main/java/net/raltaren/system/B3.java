/*
 * B3 extends B2 with the PB0301 option. Adding it records the option in links, adds four Handle
 * children and recolours the third shape; removing it drops every Handle child. refreshAppearance
 * chooses appearance code 2577 for shapes[2] when a PB0301 option is linked and 2561 otherwise, so
 * it runs after links changes. parseExtendedCode runs B2's parsing, then adds one CodedComponent
 * and sets extended, which is saved under key 165. The key and label follow B2 with a B3 prefix,
 * and the accepted depths add 810 and 900.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Geometry;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Vector3f;

public class B3 extends B2 implements Externalizable {
    private static final long serialVersionUID = 0;
    /**
     * Used for buildGraph and restoreState in place of the inherited typeCode.
     */
    protected int variantCode = 3;
    protected boolean extended;

    public B3() {
        super();
    }

    public B3(float width, float height, float depth, AxisAngle4f rotation, Vector3f position, int appearanceCode) {
        selected = true;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.rotation = rotation;
        this.position = position;
        this.appearanceCode = appearanceCode;
        buildGraph(variantCode);
        if (rotation != null)
            transform.setRotation(rotation);
        if (position != null)
            transform.setTranslation(position);
        outerGroup.setTransform(transform);
    }

    @Override
    public void addOption(Option option, CompoundEdit undo) {
        if (option.getCode().equals("PB0301")) {
            if (links == null)
                links = new ArrayList();
            // An option already in links, going by equals, is ignored, so handles are never added
            // twice.
            if (!links.contains(option)) {
                links.add(option);
                refreshAppearance();
                Component2 temp;
                // Four Handles of the current width are added: two marked expanded and two given
                // the option. All are added without undo, so only the superclass call receives the
                // CompoundEdit.
                temp = new Handle(width, 33, 0xa01);
                temp.setExpanded(true);
                addC(temp, null);
                temp = new Handle(width, 33, 0xa01);
                temp.setExpanded(true);
                addC(temp, null);
                temp = new Handle(width, 33, 0xa01);
                temp.addOption(option, null);
                addC(temp, null);
                temp = new Handle(width, 33, 0xa01);
                temp.addOption(option, null);
                addC(temp, null);
                super.addOption(option, undo);
            }
        }
    }

    @Override
    public void removeOption(Option option, CompoundEdit undo) {
        if (option.getCode().equals("PB0301")) {
            if (links != null) {
                Option temp;
                for (int i = 0; i < links.size(); i++) {
                    temp = (Option) links.get(i);
                    if (temp.equals(option)) {
                        links.remove(temp);
                        if (childGroup != null) {
                            Enumeration enu = childGroup.getAllChildren();
                            Component2 component;
                            while (enu.hasMoreElements()) {
                                component = (Component2) enu.nextElement();
                                // Every Handle child is removed, not only the ones given the
                                // option.
                                if (component instanceof Handle)
                                    removeC(component, null);
                            }
                        }

                        refreshAppearance();
                    }
                }
                // This runs whenever links exists, even if the option was not found.
                super.removeOption(option, undo);
            }
        }
    }

    public void parseExtendedCode(String id, CompoundEdit undo) {
        // B2 parsing runs first, which sets twoVariant and adds the fittings before the
        // CodedComponent joins on the same layer.
        super.parseCode(id, undo);
        extended = true;
        CodedComponent temp = new CodedComponent();
        temp.setLayer(layer);
        addC(temp, undo);
    }

    @Override
    public void refreshAppearance() {
        int code = 2561;
        if (links != null) {
            Option option;
            for (int i = 0; i < links.size(); i++) {
                option = (Option) links.get(i);
                // Any linked PB0301 option switches the third shape to 2577.
                if (option.getCode().equals("PB0301"))
                    code = 2577;
            }
        }
        String prefix = getTypeName();
        shapes[0].setAppearance(Appearances.getAppearance(prefix, appearanceCode));
        shapes[1].setAppearance(Appearances.secondaryAppearance);
        shapes[2].setAppearance(Appearances.getAppearance(prefix, code));
    }

    @Override
    public void setAppearance(int entityCode, int specialCode, CompoundEdit undo) {
        // Same filter as B2: with bit 1 set, the request also needs bit 2 and an entityCode with
        // bit 2 or 4.
        if ((specialCode & 1) == 1) {
            if (((specialCode & 2) == 0) || ((entityCode & 6) == 0))
                return;
        }
        super.setAppearance(entityCode, specialCode, undo);
    }

    @Override
    public void setShapeGeometry(Geometry gm) {
        // gm is assigned to shapes[0] directly instead of going through the superclass version,
        // and refreshAppearance then runs for all three shapes.
        shapes[0].setGeometry(gm);
        shapes[1].setGeometry(Appearances.getGeometry("B3_1", 7, this));
        shapes[2].setGeometry(Appearances.getGeometry("B3_2", 7, this));
        refreshAppearance();
    }

    @Override
    public boolean canDetach(float depth, int number) {
        return isValidDepth2(depth, number);
    }

    public static boolean isValidDepth2(float depth, int number) {
        if ((number & 0x10) != 0) {
            // Same as B2's check, except that bit 0x10 also allows 810 and 900.
            if ((depth == 360) | (depth == 450) | (depth == 540) | (depth == 630) | (depth == 720)
                    | (depth == 810) | (depth == 900)) {
                return true;
            }
        } else {
            if ((number & 0x100) != 0)
                return true;
            if ((number & 0x1000) != 0)
                return true;
        }
        return false;
    }

    @Override
    public String getLocalizedName(Locale locale) {
        if (cachedLabel == null) {
            ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
            StringBuffer sb = new StringBuffer();
            try {
                // On a missing resource the partial text is cached as it stands, as in B2.
                sb.append(bundle.getString("TYPE.B3")).append('-').append("FIV").append('-');
                sb.append((int) width).append('/').append((int) computeWidth()).append('-');
                sb.append(bundle.getString("MATERIAL." + System180.materialCode(appearanceCode)));
                if (suffix != null) {
                    sb.append('-');
                    sb.append(bundle.getString("SUFFIX." + suffix));
                }
            } catch (MissingResourceException e) {
            }
            cachedLabel = sb.toString();
        }
        return cachedLabel;
    }

    @Override
    public String getKey() {
        if (cachedId == null) {
            StringBuffer sb = new StringBuffer("B3");
            sb.append(formatFourDigits(width));
            sb.append(formatFourDigits(computeWidth()));
            // The layout matches B2, so only the "B3" prefix tells the two keys apart.
            sb.append("____");
            sb.append(System180.materialCode(appearanceCode));
            if (suffix != null)
                sb.append(suffix);
            cachedId = sb.toString();
        }
        return cachedId;
    }

    @Override
    protected HashMap saveState() {
        HashMap result = super.saveState();
        // B2's entries, including 164, are kept, and extended is added.
        result.put(new Integer(165), new Boolean(extended));
        return result;
    }

    @Override
    protected void restoreState(HashMap result, int typeCode) {
        Object obj = result.get(new Integer(165));
        if (obj != null)
            extended = ((Boolean) obj).booleanValue();
        // variantCode 3 goes to B2, which takes the larger of it and its own typeCode.
        super.restoreState(result, variantCode);
    }
}
