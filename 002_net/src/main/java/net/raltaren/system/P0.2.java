/*
 * Models a part whose width, height, depth and material produce its four shape appearances, its
 * label and its code, and which reacts to one option code, PB0301. Adding that option records it,
 * switches the third shape's appearance through updateAppearances and attaches two C6 objects.
 * Removing it drops the option and removes C5 children from the group. bendCoords, segmentsFor and
 * the angle checks answer geometry questions, and saveState/restoreState add the enabled flag to
 * the inherited state map.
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

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class P0 extends C implements Externalizable {
    private static final long serialVersionUID = 0L;
    
    // Specific properties.
    protected int slotCount = 4;
    /**
     * Persisted under ENABLED_F; no other code here reads it.
     */
    protected boolean enabled;
    
    
    /**
     * Constructor.
     */
    public P0() {
        // Externalizable needs a public no-argument constructor; state then comes from
        // restoreState.
        super();
    }
    
    public P0(float width, float height, float depth, AxisAngle4f rotation, Vector3f translation, int material) {
        super();
        this.master = true;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.rotation = rotation;
        this.translation = translation;
        this.material = material;
        
        // The shapes are built here, before updateAppearances or bendCoords could use them.
        initShapes(slotCount);
        // A null rotation or translation leaves that part of the transform as it is; the transform
        // reaches transformGroup either way.
        if (rotation != null) transform.setRotation(rotation);
        if (translation != null) transform.setTranslation(translation);
        transformGroup.setTransform(transform);
    }
    
    
    /** Part specific options ************************************************/
    
    public void refresh(String opCode, CompoundEdit ed) {
        // An opCode shorter than six characters makes substring throw, so rebuild does not run.
        opCode.substring(opCode.length() - 6);
        rebuild();
    }
    
    @Override
    public void addOption(Option opt, CompoundEdit ed) {
        // Any code other than PB0301 is ignored entirely and does not reach super.addOption.
        String code = opt.getCode();
        if (code.equals("PB0301")) {
            if (options == null) options = new ArrayList<Option>();
            // contains relies on Option.equals, so an equal option added twice is ignored the
            // second time.
            if (!options.contains(opt)) {
                options.add(opt);
                // The appearances are updated after the option is in the list, so the PB0301
                // appearance is chosen.
                updateAppearances();
                
                super.addOption(opt, ed);
                
                C addon = new C6(width, 0x0a01);
                // Two C6 objects are added, both built from this part's width and 0x0a01; the
                // first is marked and the second carries the option.
                addon.setMarked(true);
                addC(addon, null);
                addon = new C6(width, 0x0a01);
                addon.addOption(opt, null);
                addC(addon, null);
            }
        }
    }
    
    @Override
    public void removeOption(Option opt, CompoundEdit ed) {
        String code = opt.getCode();
        if (code.equals("PB0301")) {
            if (options != null) {
                // Each entry equal to opt is removed.
                for (int i = 0; i < options.size(); i++) {
                    Option option = options.get(i);
                    if (option.equals(opt)) {
                        options.remove(option);
                        if (group != null) {
                            // remove all C5 children
                            C child = null;
                            Iterator iter = group.getAllChildren();
                            while (iter.hasNext()) {
                                child = (C)iter.next();
                                // Only children that are C5 instances are removed; any other
                                // children stay.
                                if (child instanceof C5) removeC(child, null);
                            }
                        }
                        updateAppearances();
                    }
                }
                // super.removeOption runs only for PB0301 and only when an options list exists.
                super.removeOption(opt, ed);
            }
        }
    }
    
    /** effective height; 870 is reported as 430 */
    protected float effectiveHeight() {
        // Depends on depth, not height; for example, depth 870 gives 430 and depth 500 gives 500.
        return depth == 870 ? 430 : depth;
    }
    
    
    /** Visibility and appearance related ************************************/
    
    /**
     * Applies the appearances of the four shapes; the third one changes
     * when a PB0301 option is attached.
     */
    @Override
    public void updateAppearances() {
        // Stays 2561 unless at least one attached option has code PB0301, which makes it 2577.
        int vis = 2561;
        if (options != null) {
            for (int i = 0; i < options.size(); i++) {
                Option option = options.get(i);
                String code = option.getCode();
                if (code.equals("PB0301")) {
                    vis = 2577;
                }
            }
        }
        
        int idx = 0;
        // The geometry name of index 0 is used for both the first and the third shape.
        String id = getGeometryName(idx);
        
        shapes[idx ++].setAppearance(AppearanceFactory.getAppearance(id, material));
        shapes[idx ++].setAppearance(AppearanceFactory.partAppearance);
        shapes[idx ++].setAppearance(AppearanceFactory.getAppearance(id, vis));
        shapes[idx ++].setAppearance(AppearanceFactory.baseAppearance);
    }
    
    @Override
    public void setAppearance(int deviceNo, int pol, CompoundEdit ed) {
        if ((pol & 1) == 1) {
            // With bit 1 of pol set, any deviceNo other than 258 becomes 514, e.g. 300 becomes
            // 514; the call is skipped if material already has that value.
            deviceNo = deviceNo == 258 ? deviceNo : 514;
            if (material == deviceNo) return;
        }
        super.setAppearance(deviceNo, pol, ed);
    }
    
    
    /** Some inherent shape deformation. */
    
    @Override
    public void bendCoords(ArrayList coords, int pol) { 
        // Half the width beyond 360; for width 400 it is 20.
        float dev = (this.width - 360.0f) / 2.0f;
        for (int i = 0; i < coords.size(); i++) {
            Point3f point = (Point3f)coords.get(i);
            if ((pol & 1) != 0) {
                // With pol bit 1, points with x above 400 shift by effectiveHeight() minus 430,
                // e.g. +70 for depth 500 and 0 for depth 870.
                if (point.x > 400.0f) point.x += effectiveHeight() - 430;
            }
            if ((pol & 4) != 0) {
                // With pol bit 4, z above 60 moves out by dev and z below -60 by -dev; with dev
                // 20, z 100 becomes 120, z -100 becomes -120 and z 30 stays.
                point.z += point.z > 60.0f ? dev : point.z < -60.0f ? -dev : 0.0f;
            }
        }
    }
    
    
    @Override
    public int segmentsFor(int piece) {
        // Piece 1 gives 5, pieces 2 and 3 give 4, and any other value, zero or negative included,
        // gives 7.
        if (piece == 1) return 5;
        if (piece == 2) return 4;
        if (piece == 3) return 4;
        return 7;
    }
    
    @Override
    public boolean isSpecialAngle(float value, int minMax) {
        boolean result = false;
        // Whichever of the three bits is checked first, only 360 and 720 count; with none of them
        // set the result is false.
        if ((minMax & 0x10) != 0) {
            result = value == 360 | value == 720;
        } else if ((minMax & 0x100) != 0) {
            result = value == 360 | value == 720;
        } else if ((minMax & 0x1000) != 0) {
            result = value == 360 | value == 720;
        }
        return result;
    }
    
    public static boolean isValidAngle(float value, int minMax) {
        boolean result = false;
        // Bits are tested in order 0x10, 0x100, 0x1000 and the first set one decides, so 0x110
        // uses the 90-step list from 360 to 900.
        if ((minMax & 0x10) != 0) {
            result = value == 360 | value == 450 | value == 540 | value == 630 | value == 720 | value == 810 | value == 900;
        } else if ((minMax & 0x100) != 0) {
            // Inclusive range 270 to 1170; the next branch allows 270 to 6000.
            result = !(value < 270) && !(value > 1170);
        } else if ((minMax & 0x1000) != 0) {
            result = !(value < 270) && !(value > 6000);
        }
        return result;
    }
    
    
    /** Labeling and coding related ******************************************/
    
    /**
     * Get the labeling string.
     */
    @Override
    public String getLabel(Locale l) {
        // The first built label is kept and returned for any later locale.
        if (label != null) return label;
        // getBundle lies outside the try, so a missing AT bundle propagates its exception.
        ResourceBundle bundle = ResourceBundle.getBundle("AT", l);
        StringBuilder buf = new StringBuilder();
        try {
            buf.append(bundle.getString("TYPE.P0"));
            buf.append('-');
            buf.append("SPI");
            buf.append('-');
            buf.append((int)width);
            buf.append('/');
            buf.append((int)height);
            buf.append('/');
            buf.append((int)effectiveHeight());
            buf.append('-');
            buf.append(bundle.getString("MATERIAL." + System180.getMaterialCode(material, 1)));
        } catch (MissingResourceException e) {
        }
        label = buf.toString();
        return label;
    }
    
    /**
     * Get the code string.
     */
    @Override
    public String getCode() {
        if (code != null) return code;
        // For width 600, height 360 and depth 870 this gives P0_600_360_430 followed by the
        // material code.
        StringBuilder buf = new StringBuilder("P0");
        buf.append(formatDimension(width));
        buf.append(formatDimension(height));
        buf.append(formatDimension(effectiveHeight()));
        buf.append(System180.getMaterialCode(material, 1));
        code = buf.toString();
        return code;
    }
    
    
    // --- persistence ----------------------------------------------------------------------
    
    protected static final int ENABLED_F = 164;
    
    @SuppressWarnings("unchecked")
    @Override  // C
    protected HashMap saveState() {
        HashMap state = super.saveState();
        // Key 164 is added to the map super.saveState returns, alongside its entries.
        state.put(ENABLED_F, enabled);
        return state;
    }
    
    @Override  // C
    protected void restoreState(HashMap state, int readCount) {
        Boolean flag = (Boolean)state.get(ENABLED_F);
        // With no entry under ENABLED_F, enabled keeps its current value.
        if (flag != null) this.enabled = flag;
        
        // The super call receives slotCount as its count; readCount is not used here.
        super.restoreState(state, this.slotCount);
    }
    
}
