/*
 * Defines a component that deforms its mesh in onPoints. Points at or beyond z = 77 are turned by
 * -45 degrees about the line x = 0, z = 77, and those past z = 43 are pushed out by width-98. The
 * label shows the width with an "M-" or "L-" prefix for widths 413.1 and 667.7, and the key
 * encodes the width to one decimal digit. Only option "PB0301" is accepted; it switches the shown
 * appearance to 2577 and clears cachedId and cachedLabel.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.media.j3d.Transform3D;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class GL
        extends Component2
        implements Externalizable {

    private static final long serialVersionUID = 0;

    static final String SUFFIX_H = "H";

    /*
     * no-arg constructor for serialization
     */
    public GL() {
    }

    /*
     * GL(float width)
     */
    public GL(float width) {
        // Height and depth are 0, and there is no rotation or position.
        super(width, 0, 0, null, null);
    }

    /*
     * GL
     */
    public GL(float width, float height, float depth, AxisAngle4f rotation, Vector3f vector) {
        super(width, height, depth, rotation, vector);
    }

    /*
     * add Option
     */
    @Override
    public void addOption(Option mo, CompoundEdit ce) {
        // Other codes are ignored, and contains keeps an option from being linked twice.
        if (mo.getCode().equals("PB0301")) {
            if (links == null) {
                links = new ArrayList<Option>();
            }
            if (!links.contains(mo)) {
                links.add(mo);
                refreshAppearance();
                cachedId = null;
                cachedLabel = null;
                super.addOption(mo, ce);
            }
        }
    }

    /*
     * remove Option
     */
    @Override
    public void removeOption(Option mo, CompoundEdit ce) {
        // super.removeOption is called whenever links exists, even when nothing matched.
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
     * refresh Appearance
     */
    @Override
    public void refreshAppearance() {
        // Only the local copy changes, so the stored code survives; shape 0 shows 2577 while
        // "PB0301" is linked.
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
     * setAppearance
     */
    @Override
    public void setAppearance(int pCode, int mask, CompoundEdit ce) {
        // Passes only if mask bit 0 is clear, or if mask bit 2 and pCode bit 0 are both set; for
        // example mask 1 with pCode 1 returns, while mask 5 with pCode 1 passes.
        if ((mask & 1) == 1 && ((mask & 4) == 0 || (pCode & 1) == 0)) {
            return;
        } else {
            super.setAppearance(pCode, mask, ce);
        }
    }

    /*
     * width plus 28.9
     */
    private float widthWithPadding() {
        return width + 28.9f;
    }

    /*
     * mapString
     */
    @Override
    protected String mapString(String key) {
        if (key != null) {
            if (key.equals(SUFFIX_H)) {
                return SUFFIX_H;
            }
        }
        return key;
    }

    /*
     * Rotates the points beyond z = 77 by -45 degrees around that plane and
     * stretches the points beyond z = 43 according to the width.
     */
    @Override
    public void onPoints(Point3f[] fifthPoints, int appearanceCode) {
        // The quarter-pi turn about Y is shared by every point that is rotated.
        AxisAngle4d arc = new AxisAngle4d(0, 1, 0, -Math.PI / 4);
        Transform3D rotator;
        
        for (int i = 0; i < fifthPoints.length; i++) {
            if (fifthPoints[i].z < 77f) {
                // unchanged
            } else {
                // Translate by -77, rotate, translate back: this pivots the point about the line x
                // = 0, z = 77 instead of the origin.
                rotator = new Transform3D();
                rotator.setTranslation(new Vector3f(0, 0, -77f));
                rotator.transform(fifthPoints[i]);
                
                rotator = new Transform3D();
                rotator.setRotation(arc);
                rotator.transform(fifthPoints[i]);
                
                rotator = new Transform3D();
                rotator.setTranslation(new Vector3f(0, 0, 77f));
                rotator.transform(fifthPoints[i]);
            }
            // Tested after the rotation, so the point's new z decides the push; for width 413.1
            // the shift is 315.1.
            if (fifthPoints[i].z > 43f) {
                fifthPoints[i].z += width - 98f;
            }
        }
    }

    /*
     * getLocalizedName
     */
    @Override
    public String getLocalizedName(Locale locale) {
        if (cachedLabel == null) {
            // getBundle is outside the try, so a missing "AT" bundle throws out of the method.
            ResourceBundle rb = ResourceBundle.getBundle("AT", locale);
            StringBuffer sb = new StringBuffer();
            try {
                String vtkLabel = (suffix == SUFFIX_H) ? "GLH" : "GL";
                String typeName = rb.getString("TYPE." + vtkLabel);
                sb.append(typeName);
                sb.append('-');
                
                String scLabel = (suffix == SUFFIX_H ? "GEIH" : "GEI");
                sb.append(scLabel);
                sb.append('-');
                String rkLabel;
                // Exact float comparisons against 413.1 and 667.7; any other width gets no prefix.
                if (width == 413.1F) {
                    rkLabel = "M-";
                } else if (width == 667.7F) {
                    rkLabel = "L-";
                } else {
                    rkLabel = "";
                }
                sb.append(rkLabel);
                // Appends the float text, for example "413.1", or "500.0" for a whole width of
                // 500.
                sb.append(width);
                sb.append('-');
                
                String appLabel = System180.toCode(appearanceCode);
                sb.append(appLabel);
                sb.append(' ');
                // For example width 413.1 gives type text, "-GEI-M-413.1-", the code, a space and
                // the "TYPE.GEI" text, then any option names.
                sb.append(rb.getString("TYPE.GEI"));
                
                if (links != null) {
                    for (int i = 0; i < links.size(); i++) {
                        Option mo = (Option) links.get(i);
                        String moCode = mo.getCode();
                        String moName = rb.getString("OPTION." + moCode);
                        sb.append(" " + moName);
                    }
                }
            } catch (MissingResourceException me) {
            }
            // A missing bundle key keeps the partial text built so far, and that text is cached.
            cachedLabel = sb.toString();
        }
        return cachedLabel;
    }

    /*
     * getKey
     */
    @Override
    public String getKey() {
        if (cachedId == null) {
            StringBuffer sb = new StringBuffer("GL");
            // The cast truncates toward zero, so 413.1 gives 413 for the whole part.
            int intWidth = (int) width;
            sb.append(formatLength(intWidth));
            
            // one decimal digit
            if (width != intWidth) {
                sb.append('.');
                // Appends one digit after the point, for example (int)(4131.0) - 4130 = 1 for
                // width 413.1; any further decimals are dropped.
                sb.append((int) (width * 10) - (intWidth * 10));
            }
            
            padBuffer(sb, 14);
            // Unlike the label, this key does not include the suffix; it carries only width,
            // padding, code and options.
            sb.append(System180.toCode(appearanceCode));
            
            if (links != null) {
                for (int i = 0; i < links.size(); i++) {
                    Option mo = (Option) links.get(i);
                    String moCode = mo.getCode();
                    sb.append("|" + moCode);
                }
            }
            cachedId = sb.toString();
        }
        return cachedId;
    }
}
