/*
 * Defines a component whose length is width minus depth. A length of exactly 30 is special: it
 * gets type name "GH_30", points are left unbent, and the label uses "VW". Any other length has
 * onPoints bend the mesh ends by 45 degrees and push the far half along z by an offset derived
 * from the length. Only option "PB0301" is accepted; it switches the shown appearance to 2577 and
 * clears cachedId and cachedLabel so key and label are rebuilt.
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
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class GH
        extends Component2
        implements Externalizable {

    private static final long serialVersionUID = 0;
    
    /**
     * getLocalizedName compares the suffix to this constant with ==, and mapString returns this
     * instance for an equal key so that test can match.
     */
    static final String SUFFIX_H = "H";

    /*
     * no-arg constructor for serialization
     */
    public GH() {
    }

    /*
     * GH(float width, float depth)
     */
    public GH(float width, float depth) {
        // Height is 0, and there is no rotation or position.
        super(width, 0, depth, null, null);
    }

    /*
     * GH
     */
    public GH(float width, float height, float depth, AxisAngle4f rotation, Vector3f vector) {
        super(width, height, depth, rotation, vector);
    }

    /*
     * addOption
     */
    @Override
    public void addOption(Option mo, CompoundEdit ce) {
        // Other option codes are ignored; contains rejects a repeat of an already linked option.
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
     * removeOption
     */
    @Override
    public void removeOption(Option mo, CompoundEdit ce) {
        // super.removeOption runs whenever links exists, whether or not the option was found.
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
     * refreshAppearance
     * option "PB0301" switches the appearance code
     */
    @Override
    public void refreshAppearance() {
        // The local copy leaves the stored code untouched; shape 0 shows 2577 while "PB0301" is
        // linked.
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
        // example mask 5 with pCode 1 passes, mask 1 with pCode 1 returns, and mask 5 with pCode 2
        // returns.
        if ((mask & 1) == 1 && ((mask & 4) == 0 || (pCode & 1) == 0)) {
            return;
        } else {
            super.setAppearance(pCode, mask, ce);
        }
    }

    /*
     * getTypeName
     */
    @Override
    public String getTypeName() {
        // Exact float test; refreshAppearance uses this name for its Appearances lookup, so
        // length-30 pieces get the "GH_30" appearance.
        if (width - depth == 30) {
            return "GH_30";
        }
        return super.getTypeName();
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
     * Bends the ends of the shape by 45 degrees and stretches it along z
     * according to the length.
     */
    @Override
    public void onPoints(Point3f[] points, int appearanceCode) {
        float length = width - depth;
        
        if (length == 30) {
            return;
        }
        
        // Lengths 290 and 470 use fixed offsets; any other length uses sqrt(2)*(length-15)+30, for
        // example length 200 gives 185*1.4142+30, about 291.6.
        float offset = length == 290.0F ? 419.3F : length == 470.0F ? 673.9F : 0.0F;
        if (offset == 0.0F) {
            float len = length - 15.0F;
            offset = (float) Math.sqrt(2.0F * len * len) + 30.0F;
        }
        
        // Converts 45 degrees to radians with pi/180, about 0.785.
        float angle = 0.017453292F * 45.0F;
        AxisAngle4f lower = new AxisAngle4f(0, 1, 0, -angle);
        AxisAngle4f upper = new AxisAngle4f(0, 1, 0, angle);
        
        // Applied to every point last: it rotates by -45 degrees about Y, then shifts by (-23, 0,
        // 37).
        Transform3D center = new Transform3D();
        center.setTranslation(new Vector3f(-23f, 0f, 37f));
        center.setRotation(lower);
        
        Transform3D l1 = new Transform3D();
        l1.setTranslation(new Vector3f(0f, 0f, -31f));
        Transform3D l2 = new Transform3D();
        l2.setTranslation(new Vector3f(0f, 0f, 31f));
        
        Transform3D u1 = new Transform3D();
        u1.setRotation(lower);
        Transform3D u2 = new Transform3D();
        u2.setRotation(upper);
        
        for (int i = 0; i < points.length; i++) {
            // Points at z >= 31 are shifted by -31, rotated -45 degrees and shifted back, which
            // turns them about the line x = 0, z = 31.
            if (points[i].z < 31f) {
            // do nothing
            } else {
                l1.transform(points[i]);
                u1.transform(points[i]);
                l2.transform(points[i]);
            }
            // This test sees z after the first block; points at z <= -31 are turned +45 degrees
            // about the line x = 0, z = -31.
            if (points[i].z > -31f) {
                // do nothing
            } else {
                l2.transform(points[i]);
                u2.transform(points[i]);
                l1.transform(points[i]);
            }
            // Points with positive z are pushed out by offset-94, for example 419.3-94 = 325.3 for
            // length 290.
            if (points[i].z > 0) {
                points[i].z += offset - 94f;
            }
            center.transform(points[i]);
        }
    }

    /*
     * getLocalizedName
     */
    @Override
    public String getLocalizedName(Locale locale) {
        if (cachedLabel == null) {
            ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
            StringBuffer buffer = new StringBuffer();
            float length = width - depth;
            // Exact float test; for length 30 the label is type "GH_30", "-VW-" and the code, with
            // no size part.
            boolean specialLength = (length == 30.0F);
            try {
                String hOrNone = (suffix == SUFFIX_H) ? "GHH" : "GH";
                String specialLabel = specialLength ? "GH_30" : hOrNone;
                buffer.append(bundle.getString("TYPE." + specialLabel));
                buffer.append('-');
                String scLabel;
                if (specialLength) {
                    scLabel = "VW";
                } else {
                    scLabel = (suffix == SUFFIX_H) ? "GHUH" : "GHU";
                }
                buffer.append(scLabel);
                
                if (!specialLength) {
                    buffer.append('-');
                    
                    String rkLabel = "";
                    // Only lengths 290 and 470 have a size text; any other length leaves it empty,
                    // giving two adjacent dashes in the label.
                    if (length == 290.0F) {
                        rkLabel = "M-419.3";
                    } else if (length == 470.0F) {
                        rkLabel = "L-673.9";
                    }
                    
                    buffer.append(rkLabel);
                }
                buffer.append('-');
                
                buffer.append(System180.toCode(appearanceCode));
                if (links != null) {
                    for (int i = 0; i < links.size(); i++) {
                        Option moOption = (Option) links.get(i);
                        String code = moOption.getCode();
                        String localizedOption = bundle.getString("OPTION." + code);
                        buffer.append(" " + localizedOption);
                    }
                }
            } catch (MissingResourceException me) {
            }
            // A missing bundle key keeps the partial text built so far, and that text is cached.
            cachedLabel = buffer.toString();
        }
        return cachedLabel;
    }

    /*
     * getKey
     */
    @Override
    public String getKey() {
        if (cachedId == null) {
            // The key is "GH", the formatted length (width minus depth), eight underscores, the
            // appearance code text, the suffix if set, then "|" and each option code.
            StringBuffer buffer = new StringBuffer("GH");
            buffer.append(formatLength(width - depth));
            
            buffer.append("________");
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
