/*
 * B2 is a component that fills itself with four or eight FtiComponent children on its own layer
 * when parsed, and it resizes those children along with itself. Its footprint uses width together
 * with computeWidth, which maps depth 690 or 870 to 340 or 430 when twoVariant is set; onPoints,
 * the key and the label all use that derived width. resize reshapes the depth delta according to
 * the layer, passes it to every child and clears the cached key and label. Only twoVariant is
 * added to the saved state, under key 164.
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
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class B2 extends Component2 implements Externalizable {
    private static final long serialVersionUID = 0;
    /**
     * Passed to buildGraph, and used as a lower bound for the type code in restoreState.
     */
    protected int typeCode = 2;
    protected boolean twoVariant;

    public B2() {
        super();
    }

    public B2(float width, float height, float depth, AxisAngle4f rotation, Vector3f position, int appearanceCode) {
        selected = true;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.rotation = rotation;
        this.position = position;
        this.appearanceCode = appearanceCode;
        buildGraph(typeCode);
        if (rotation != null)
            transform.setRotation(rotation);
        if (position != null)
            transform.setTranslation(position);
        outerGroup.setTransform(transform);
    }

    public void parseCode(String id, CompoundEdit undo) {
        int i = 0;
        String assembly = id.substring(id.length() - 6);
        // twoVariant must be set before anything calls computeWidth.
        twoVariant = assembly.indexOf("2") != -1;
        reapplyAppearance();
        // deeper units get twice as many fittings
        if (depth < Cabinet2.heightLimit) {
            i = 4;
        } else
            i = 8;
        for (int x = 0; x < i; x++) {
            // Each fitting takes this component's layer before it is added.
            FtiComponent temp = new FtiComponent(5, 0, 16);
            temp.setLayer(layer);
            addC(temp, undo);
        }
    }

    @Override
    public void setAppearance(int entityCode, int specialCode, CompoundEdit undo) {
        if ((specialCode & 1) == 1) {
            if (((specialCode & 2) == 0) || ((entityCode & 6) == 0))
                return;
        }
        super.setAppearance(entityCode, specialCode, undo);
    }

    protected float computeWidth() {
        float frameWidth = depth;
        if (twoVariant) {
            if (depth == 690)
                frameWidth = 340;
            else if (depth == 870)
                frameWidth = 430;
        }
        return frameWidth;
    }

    @Override
    public void resize(float wdelta, float hdelta, float ddelta) {
        if ((wdelta == 0) && (hdelta == 0) && (ddelta == 0))
            return;
        width += wdelta;
        height += hdelta;
        if (ddelta != 0) {
            // The old depth and width are captured so that the layer formulas can compare them
            // with the new values.
            float tmpDepth = depth;
            float frameWidth = computeWidth();
            depth += ddelta;
            if (layer == 0x100) {
                // For example, with twoVariant and depth going from 690 to 870, the width goes
                // from 340 to 430 and ddelta becomes 215 - 170 = 45.
                ddelta = computeWidth() / 2 - frameWidth / 2;
            } else if (layer == 0x200) {
                // In the same example, this gives 870 - 215 - (690 - 170) = 135. Any layer other
                // than these three keeps the raw delta.
                ddelta = depth - computeWidth() / 2 - (tmpDepth - frameWidth / 2);
            } else if (layer == 0x300) {
                ddelta /= 2;
            }
        }
        if (childGroup != null) {
            Enumeration enu = childGroup.getAllChildren();
            Component2 temp;
            while (enu.hasMoreElements()) {
                temp = (Component2) enu.nextElement();
                // Children receive the reshaped ddelta, not the raw one, and every child must be a
                // Component2.
                temp.resize(wdelta, hdelta, ddelta);
            }
        }
        cachedId = null;
        cachedLabel = null;
        // The move is ddelta along x, none along y and half the width change along z.
        translate(ddelta, 0, wdelta / 2, null);
        reapplyAppearance();
    }

    @Override
    public void setShapeGeometry(Geometry gm) {
        super.setShapeGeometry(gm);
        shapes[1].setGeometry(Appearances.getGeometry("B2_1", 7, this));
        refreshAppearance();
    }

    @Override
    public void onPoints(Point3f[] points, int axes) {
        // Points move away from zero on x and z. For example, computeWidth 430 and width 600 give
        // shifts of 125 and 210. A point exactly at 0 counts as not positive, so it moves to the
        // negative side.
        float xdelta = (computeWidth() - 180) / 2;
        float ydelta = (width - 180) / 2;
        for (int i = 0; i < points.length; i++) {
            points[i].x += points[i].x > 0 ? xdelta : -xdelta;
            points[i].z += points[i].z > 0 ? ydelta : -ydelta;
        }
    }

    @Override
    public void onList(ArrayList list, int axes) {
        // Same adjustment as onPoints; each list element must be a Point3f.
        float xdelta = (computeWidth() - 180) / 2;
        float ydelta = (width - 180) / 2;
        for (int i = 0; i < list.size(); i++) {
            Point3f temp = (Point3f) list.get(i);
            temp.x += temp.x > 0 ? xdelta : -xdelta;
            temp.z += temp.z > 0 ? ydelta : -ydelta;
        }
    }

    @Override
    public boolean canDetach(float depth, int number) {
        return isValidDepth(depth, number);
    }

    public static boolean isValidDepth(float depth, int number) {
        // Under bit 0x10 only five depths, from 360 to 720, are accepted; bit 0x100 or 0x1000
        // accepts any depth.
        if ((number & 0x10) != 0) {
            if ((depth == 360) | (depth == 450) | (depth == 540) | (depth == 630) | (depth == 720)) {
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
                sb.append(bundle.getString("TYPE.B2")).append('-').append("FI").append('-');
                // The second figure is computeWidth, so depth 870 with twoVariant shows as 430.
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
            StringBuffer sb = new StringBuffer("B2");
            sb.append(formatFourDigits(width));
            sb.append(formatFourDigits(computeWidth()));
            // The third four-character field is filled with underscores.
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
        result.put(new Integer(164), new Boolean(twoVariant));
        return result;
    }

    @Override
    protected void restoreState(HashMap result, int typeCode) {
        Object obj = result.get(new Integer(164));
        if (obj != null)
            twoVariant = ((Boolean) obj).booleanValue();
        // B3 passes its variantCode of 3, so the superclass receives max(3, 2) = 3.
        super.restoreState(result, Math.max(typeCode, this.typeCode));
    }

}
