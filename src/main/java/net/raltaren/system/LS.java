/*
 * Models a cabinet built from stacked sections. The constructor sums the section heights into the
 * cabinet height. buildParts fills the child group with doors, rails, shelves and back or front
 * panels, chosen from the type flags, the command string and the width, and assignLabels then
 * numbers the doors it finds there. Appearance and option calls are passed down to those children.
 * The prefix key and the localized name are built from width, total section height and depth, and
 * are cached until cleared. State is saved and restored through numeric map keys, and the static
 * helpers pick the allowed section heights for a candidate module and sort cabinets by corner
 * position through ModeComparator.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

/**
 * The type flag bits are tested in the order 4, 1, 2 in buildParts and findSectionHeights, so only
 * one layout is built per cabinet. Bit 0x20 only changes a character in the prefix and in the
 * localized name.
 */
public class LS extends Component2 implements Externalizable, Describable {
    
    private static final long serialVersionUID = 0L;
    
    /**
     * Starts at 0. It is passed to initGroups by the constructor and is the lower bound of the
     * count handed to the superclass in restoreState.
     */
    protected int keyOffset = 0;
    
    /**
     * Set from the orientation argument of buildParts, and saved and restored with the state map.
     */
    protected int face;
    
    /** True if Two-sided type cabinet. */
    protected boolean twoSided;
    
    /**
     * Bit 4 builds two stacked doors per column, bit 1 one full-height door per column, and bit 2
     * a door over a shelf linked to a second cabinet.
     */
    protected int typeFlags;
    
    /** Heights of the stacked sections. */
    float [] sectionHeights;
    
    /** Label used for numbering the doors. */
    String label = null;
    
    /** Whether the label was explicitly defined. */
    boolean defined = false;
    
    /**
     * Stays null until applyFlags reaches a labelled cabinet, which creates it through
     * createFrontPanel.
     */
    LockGroup2 frontPanel;
    
    /**
     * Default constructor
     */
    public LS() {
    }
    
    
    /**
     * @param flags
     * @param width
     * @param sections
     * @param depth
     * @param code
     */
    public LS(int flags, float width, float [] sections, float depth, int code) {
        
        // Height is added onto the inherited height value, so sections {360, 360} raise it by 720.
        // The sections array is kept by reference, and appendSection later replaces it with a new
        // one.
        locked = true;
        
        this.typeFlags = flags;
        sectionHeights = sections;
        super.width = width;
        super.depth = depth;
        appearanceCode = code;
        
        for(float sectionHeight : sections)
            super.height += sectionHeight;
        
        // keyOffset is still 0 here, so the groups start from shape count 0.
        initGroups(keyOffset);
    }
    
    
    /**
     * @param shapeCount
     */
    @Override
    protected void initGroups(int shapeCount) {
        
        // Adds nothing to the inherited group setup.
        super.initGroups(shapeCount);
    }
    

    private void createFrontPanel() {
    
        // The panel spans the full width, height and depth and is attached under pivotGroup.
        frontPanel = new LockGroup2(1, this.width, this.height, this.depth);
        // One lock option, parsed from a fixed command with count 1, is attached before the panel
        // joins the scene.
        OptionLK lo = OptionLK.fromCommand("LK000A:XG0000", 1);
        frontPanel.addLockAttachment(lo);
        pivotGroup.addChild(frontPanel);
    }
    
    
    @Override
    public String getDebugName() {
        
        // With label "A01" the result is "LNA01"; with no label it is just "L".
        StringBuilder sb = new StringBuilder();
        sb.append("L");
        if(label != null) {
            sb.append("N");
            sb.append(label);
        }
        return sb.toString();
    }
    
    
    @Override
    public String describe() {
        
        // Joins the cached prefix key and the label with an underscore, so an empty but non-null
        // label still leaves a trailing underscore.
        StringBuilder sb = new StringBuilder();
        sb.append(getPrefix());
        if(label != null) {
            sb.append("_");
            sb.append(label);
        }
        return sb.toString();
    }
    
    
    /**
     * @return the label
     */
    public String getLabel() {
    
        return label;
    }
    
    
    /**
     * Applies the flags to the front panel when a label is set.
     * 
     * @param pMask
     */
    public void applyFlags(int pMask) {
        
        // While enabled is true the call does nothing. Otherwise the flags reach the front panel
        // only once a label has been assigned, and the panel is created on first use.
        if(enabled)
            return;
        
        if(label != null) {
            
            if(frontPanel == null)
                createFrontPanel();
            
            frontPanel.applyFlags(pMask);
        }
    }
    
    
    /**
     * @param cmd
     * @param flags
     * @param edit
     */
    public void refreshOptions(String cmd, int flags, CompoundEdit edit) {
        
        // All three arguments are ignored; the call only opens the slider for this cabinet.
        AppearanceFactory.showSlider(this);
    }
    
    
    /**
     * @param edit
     */
    public void addMarker(CompoundEdit edit) {
        
        // The static committed flag is shared by all LS instances, so the marker part is added
        // only while that flag is still false, and it is recorded in the given edit.
        if(!AppearanceFactory.committed) {
            AppearanceFactory.committed = true;
            addC(new CX("H5NS__________V_", 2), edit);
        }
    }
    
    
    /**
     * @param newHeight
     */
    public void appendSection(float newHeight) {
        
        // Grows the array by one and copies the old heights in order, so {360} plus 360 gives
        // {360, 360}.
        float [] extended = new float [sectionHeights.length + 1];
        
        for(int i = 0; i < sectionHeights.length; i++)
            extended[i] = sectionHeights[i];
        
        extended[extended.length - 1] = newHeight;
        sectionHeights = extended;
        // Clearing key makes getPrefix rebuild its code from the new total. Height is recomputed
        // from zero rather than incremented, so it equals the section sum, 720 in this example.
        key = null;
        height = 0;
        for(float sectionHeight : sectionHeights)
            height += sectionHeight;
    }
    
    
    /**
     * @param orientation
     * @param cmdStr
     * @param cabinets
     * @param edit
     */
    public void buildParts(int orientation, String cmdStr, FurnitureModule [] cabinets, CompoundEdit edit) {
    
        // 正面
        face = orientation;
        // オプションコード
        tag = cmdStr;
        // lastIndexOf returns -1 when ":X" is absent, so optStr is then the whole command;
        // otherwise it starts at the X after the last colon. The command must be long enough for
        // substring(5, 6), the last six characters and optStr positions 3 to 5, or substring
        // throws StringIndexOutOfBoundsException.
        String optStr = cmdStr.substring(cmdStr.lastIndexOf(":X") + 1);
        String bstr = cmdStr.substring(cmdStr.length() - 6);
        // Any '2' among the last six characters marks the cabinet two-sided. That halves the rail
        // depth and swaps the V_ back panel for the shared V2 check further down.
        twoSided = bstr.indexOf("2") != -1;
        
        // Character 5 of the command picks 0x40 when it is 'L' and 0x80 otherwise. hingeBits
        // always follows sideBits, giving 0x08 with 0x40 and 0x04 with 0x80.
        int sideBits = cmdStr.substring(5, 6).equals("L") ? 0x40 : 0x80;
        int hingeBits = sideBits == 0x40 ? 0x08 : 0x04; // 吊元位置
        // Only widths strictly above 540 split into two door columns; 540 itself stays single.
        // With width 900, doorWidth is 450, the first column centres at doorCentre = 225 and the
        // second at doorCentre + doorWidth = 675.
        int xs = width > 540 ? 3 : 2;
        boolean twodoor = xs == 3;
        
        // In two-door mode each column is half the width, and the second column sits one doorWidth
        // further along.
        float doorWidth = twodoor ? (width / 2) : width;
        float halfHeight = height / 2;
        float doorCentre = doorWidth / 2;
        float halfDepth = depth / 2;
        // For H4 or H5 the orientation is copied into bits 8 and up of faces, so orientation 0x10
        // adds 0x1000.
        String xh = optStr.substring(3, 5);
        
        if(xh.equals("H4") || xh.equals("H5"))
            faces |= (orientation << 8);

        if((typeFlags & 4) != 0) {
        
            // Model Part : two pair of hinge doors.
            float quarterHeight = height / 4;
            // The ternary binds looser than |, so single-door types are assembled from the bits.
            // Side 'L' gives 0x1000|0x40|0x800|0x08 = 0x1848, while two-door cabinets use fixed
            // types for the left column here and the right column below.
            int ttype = twodoor ? 0x2848 : 0x1000 | sideBits | 0x800 | hingeBits;
            T_ odoor = new T_(doorWidth, halfHeight, ttype, quarterHeight, appearanceCode);
            // Each door is half the cabinet height. With height 720, quarterHeight is 180, so the
            // lower door centres at y 180 and the upper at 540.
            odoor.setTranslation(0, quarterHeight, doorCentre);
            odoor.addGripChild(cmdStr, edit);
            addC(odoor, edit);
            ttype = twodoor ? 0x2248 : 0x1000 | sideBits | 0x200 | hingeBits;
            odoor = new T_(doorWidth, halfHeight, ttype, quarterHeight, appearanceCode);
            odoor.setTranslation(0, quarterHeight * 3, doorCentre);
            odoor.addGripChild(cmdStr, edit);
            addC(odoor, edit);
            
            if(twodoor) {
                ttype = 0x2884;
                odoor = new T_(doorWidth, halfHeight, ttype, quarterHeight, appearanceCode);
                odoor.setTranslation(0, quarterHeight, doorCentre + doorWidth);
                odoor.addGripChild(cmdStr, edit);
                addC(odoor, edit);
                ttype = 0x2284;
                odoor = new T_(doorWidth, halfHeight, ttype, quarterHeight, appearanceCode);
                odoor.setTranslation(0, quarterHeight * 3, doorCentre + doorWidth);
                odoor.addGripChild(cmdStr, edit);
                addC(odoor, edit);
            }
            
            Component2 part;
            if(twodoor) {
                
                part = new LM(height, twoSided ? halfDepth : depth, 0x202);
                // A two-sided cabinet uses half-depth rails centred in the front half. With depth
                // 600, halfDepth is 300 and the rail sits at x = 150. A one-sided cabinet uses the
                // full depth centred at halfDepth.
                part.setTranslation(twoSided ? depth / 4f : halfDepth, height / 2, width / 2f);
                addC(part, edit);
                
                // LB rails sit at y 8 and LF rails at half height, one over each column at width/4
                // and 3*width/4. The LM rail stands on the centre line at width/2.
                part = new LB(doorWidth, twoSided ? halfDepth : depth, 0x202);
                part.setTranslation(twoSided ? depth / 4f : halfDepth, 8, width / 4);
                addC(part, edit);
                
                part = new LB(doorWidth, twoSided ? halfDepth : depth, 0x202);
                part.setTranslation(twoSided ? depth / 4f : halfDepth, 8, width * 0.75f);
                addC(part, edit);
                
                part = new LF(doorWidth, twoSided ? halfDepth : depth, 0x202);
                part.setTranslation(twoSided ? depth / 4f : halfDepth, halfHeight, width / 4);
                addC(part, edit);
                
                part = new LF(doorWidth, twoSided ? halfDepth : depth, 0x202);
                part.setTranslation(twoSided ? depth / 4f : halfDepth, halfHeight, width * 0.75f);
                addC(part, edit);
                
                // A two-sided two-door cabinet adds one LG per rail above, five in total, plus two
                // CX parts, and only the second of those is marked deductible.
                if(twoSided) {
                    part = new LG(height);
                    addC(part, edit);
                    part = new LG(doorWidth);
                    addC(part, edit);
                    part = new LG(doorWidth);
                    addC(part, edit);
                    part = new LG(doorWidth);
                    addC(part, edit);
                    part = new LG(doorWidth);
                    addC(part, edit);
                    addC(new CX("CXAWSBLE______VA", 1), edit);
                    part = new CX("CXAWMB________VA", 1);
                    part.deductible = true;
                    addC(part, edit);
                }
            }
            else {
                // A single column needs only one full-width LF rail at half height.
                part = new LF(width, twoSided ? halfDepth : depth, 0x202);
                part.setTranslation(twoSided ? depth / 4f : halfDepth, halfHeight, doorCentre);
                addC(part, edit);
                
                if(twoSided) {
                    part = new LG(width);
                    addC(part, edit);
                    part = new CX("CXAWMB________VA", 1);
                    part.deductible = true;
                    addC(part, edit);
                }
            }
            
            // 背向ろ合わせ
            if(twoSided) {
                // Without an edit, a two-sided cabinet gets no back part and cabinets is not read.
                // With one, cabinets[0] is searched for an LS child matching 0x330, and the V2
                // back is added only when none is found; two-door cabinets add the CX part in both
                // cases.
                if(edit != null) {
                    
                    Component2 dmaster = cabinets[0].findChild(0x330, false, LS.class);
                    
                    if(dmaster == null) {
                        part = new V2(width, height, 0x202);
                        part.setRotation(0, orientation == 0x10 ? 0 : 180, 0);
                        part.setTranslation(halfDepth, halfHeight, width / 2);
                        part.setFaces(0x300);
                        addC(part, edit);
                        
                        if(twodoor)
                            addC(new CX("CXAWSBLE______VA", 1), edit);
                    }
                    else if(twodoor)
                        addC(new CX("CXAWSBLE______VA", 1), edit);
                }
            }
            else {
                // A one-sided cabinet gets a V_ panel at the full depth, turned 0 degrees for
                // orientation 0x10 and 180 otherwise. Its faces are the orientation with bits 0x10
                // and 0x20 flipped, so 0x10 becomes 0x20.
                part = new V_(width, height, appearanceCode);
                part.setRotation(0, orientation == 0x10 ? 0 : 180, 0);
                part.setTranslation(depth, height / 2, width / 2);
                part.setFaces(orientation ^ 0x30);
                addC(part, edit);
            }
        }
        else if((typeFlags & 1) != 0) {
        
            // Model Part : single hinged door per column.
            int ttype = twodoor ? 0x2148 : 0x1000 | sideBits | 0x100 | hingeBits;
            // Here each door is full height and centred at halfHeight, with halfHeight passed
            // where the stacked layout passes quarterHeight.
            T_ odoor = new T_(doorWidth, height, ttype, halfHeight, appearanceCode);
            odoor.setTranslation(0, halfHeight, doorCentre);
            odoor.addGripChild(cmdStr, edit);
            addC(odoor, edit);
            
            if(twodoor) {
                ttype = 0x2184;
                odoor = new T_(doorWidth, height, ttype, halfHeight, appearanceCode);
                odoor.setTranslation(0, halfHeight, doorCentre + doorWidth);
                odoor.addGripChild(cmdStr, edit);
                addC(odoor, edit);
                
                // Two columns need the centre LM rail and the bottom LB rails, but no LF rails,
                // because there are no stacked doors to separate.
                Component2 part = new LM(height, twoSided ? halfDepth : depth, 0x202);
                part.setTranslation(twoSided ? depth / 4f : halfDepth, height / 2, width / 2);
                addC(part, edit);
                
                part = new LB(doorWidth, twoSided ? halfDepth : depth, 0x202);
                part.setTranslation(twoSided ? depth / 4f : halfDepth, 8, width / 4);
                addC(part, edit);
                
                part = new LB(doorWidth, twoSided ? halfDepth : depth, 0x202);
                part.setTranslation(twoSided ? depth / 4f : halfDepth, 8, width * 0.75f);
                addC(part, edit);
                
                if(twoSided) {
                    part = new LG(height);
                    addC(part, edit);
                    part = new LG(doorWidth);
                    addC(part, edit);
                    part = new LG(doorWidth);
                    addC(part, edit);
                    part = new CX("CXAWMB________VA", 1);
                    part.deductible = true;
                    addC(part, edit);
                }
            }
            
            // Same back-part rule as in the stacked-door layout.
            if(twoSided) {
                if(edit != null) {
                    Component2 dmaster = cabinets[0].findChild(0x330, false, LS.class);
                    
                    if(dmaster == null) {
                        Component2 part = new V2(width, height, 0x202);
                        part.setRotation(0, orientation == 0x10 ? 0 : 180, 0);
                        part.setTranslation(halfDepth, halfHeight, width / 2);
                        part.setFaces(0x300);
                        addC(part, edit);
                        
                        if(twodoor)
                            addC(new CX("CXAWSBLE______VA", 1), edit);
                    }
                    else if(twodoor)
                        addC(new CX("CXAWSBLE______VA", 1), edit);
                }
            }
            else {
                Component2 part = new V_(width, height, appearanceCode);
                part.setRotation(0, orientation == 0x10 ? 0 : 180, 0);
                part.setTranslation(depth, height / 2, width / 2);
                part.setFaces(orientation ^ 0x30);
                addC(part, edit);
            }
        }
        else if((typeFlags & 2) != 0) {
        
            // link the second cabinet to this one
            if(edit != null) {
                // The XL link takes the second cabinet's size and this cabinet's faces, and is
                // added to cabinets[1] itself, recorded in edit. It is skipped when there is no
                // edit.
                XL xl = new XL(cabinets[1].width, cabinets[1].height, cabinets[1].depth);
                xl.setFaces(faces);
                xl.setMaster(this);
                cabinets[1].addC(xl, edit);
            }
            
            // 中段高さ
            float middleHeight = height - sectionHeights[sectionHeights.length - 1] / 2.0f;

            int ttype = twodoor ? 0x2148 : 0x1000 | sideBits | 0x100 | hingeBits;
            // Two-sided shelves use a fixed depth, 430 for an 870 cabinet and 340 for any other;
            // one-sided shelves use the full depth.
            float shelfDepth = twoSided ? (depth == 870f ? 430 : 340) : depth;
            
            // The B2 shelf sits 180 below the top and the ZH part 188 below it, both centred at
            // half the shelf depth and marked not individual. The shelf turns 180 degrees when
            // orientation has bit 0x20.
            Component2 dp = new B2(doorWidth, shelfDepth, 0x202);
            dp.individual = false;
            dp.setTranslation(shelfDepth / 2, height - 180, doorCentre);
            dp.setRotation(0, (orientation & 0x20) != 0 ? 180 : 0, 0);
            ((B2)dp).applyCommand(twoSided ? "B20000:X20000" : "B20000:X00000", edit);
            addC(dp, edit);
            
            dp = new ZH(50, 70);
            dp.individual = false;
            dp.setTranslation(shelfDepth / 2, height - 188, doorCentre);
            // ZH receives null instead of the caller's edit, so it is not added to that
            // CompoundEdit.
            addC(dp, null);
            
            // middleHeight is the height minus half the top section, so sections {360, 360} give
            // 720 - 180 = 540. addFaceOptions receives the first section's height.
            T_ odoor = new T_(doorWidth, height, ttype | 0x100, middleHeight, appearanceCode);
            odoor.addFaceOptions(12, this.sectionHeights[0], edit);
            odoor.setTranslation(0, halfHeight, doorCentre);
            odoor.addGripChild(cmdStr, edit);
            addC(odoor, edit);
            
            if(twodoor) {
                ttype = 0x2184;
                
                dp = new B2(doorWidth, shelfDepth, 0x202);
                dp.individual = false;
                dp.setTranslation(shelfDepth / 2, height - 180, doorCentre + doorWidth);
                dp.setRotation(0, (orientation & 0x20) != 0 ? 180 : 0, 0);
                ((B2)dp).applyCommand(twoSided ? "B20000:X20000" : "B20000:X00000", edit);
                addC(dp, edit);

                dp = new ZH(50, 70);
                dp.individual = false;
                dp.setTranslation(shelfDepth / 2, height - 188, doorCentre + doorWidth);
                addC(dp, null);
                
                odoor = new T_(doorWidth, height, ttype, middleHeight, appearanceCode);
                odoor.addFaceOptions(12, this.sectionHeights[0], edit);
                odoor.setTranslation(0, halfHeight, doorCentre + doorWidth);
                odoor.addGripChild(cmdStr, edit);
                addC(odoor, edit);
                
                Component2 part = new LM(height, twoSided ? halfDepth : depth, 0x202);
                part.setTranslation(twoSided ? depth / 4f : halfDepth, height / 2, width / 2);
                addC(part, edit);
                
                part = new LB(doorWidth, twoSided ? halfDepth : depth, 0x202);
                part.setTranslation(twoSided ? depth / 4f : halfDepth, 8, width / 4);
                addC(part, edit);
                
                part = new LB(doorWidth, twoSided ? halfDepth : depth, 0x202);
                part.setTranslation(twoSided ? depth / 4f : halfDepth, 8, width * 0.75f);
                addC(part, edit);
                
                if(twoSided) {
                    part = new LG(height);
                    addC(part, edit);
                    part = new LG(doorWidth);
                    addC(part, edit);
                    part = new LG(doorWidth);
                    addC(part, edit);
                    part = new CX("CXAWMB________VA", 1);
                    part.deductible = true;
                    addC(part, edit);
                }
            }
            
            // Same back-part rule as in the other two layouts.
            if(twoSided) {
                if(edit != null) {
                    Component2 dmaster = cabinets[0].findChild(0x330, false, LS.class);
                    
                    if(dmaster == null) {
                        Component2 panel = new V2(width, height, 0x202);
                        panel.setRotation(0, orientation == 0x10 ? 0 : 180, 0);
                        panel.setTranslation(halfDepth, halfHeight, width / 2);
                        panel.setFaces(0x300);
                        addC(panel, edit);
                        
                        if(twodoor)
                            addC(new CX("CXAWSBLE______VA", 1), edit);
                    }
                    else if(twodoor)
                        addC(new CX("CXAWSBLE______VA", 1), edit);
                }
            }
            else {
                
                // Here the front is split into two panels: the lower one sized by this cabinet's
                // first section, the upper one by cabinets[1] and the second section.
                // sectionHeights must hold at least two entries on this path.
                Component2 panel = new V_(width, sectionHeights[0], appearanceCode);
                panel.setRotation(0, orientation == 0x10 ? 0 : 180, 0);
                panel.setTranslation(depth, sectionHeights[0] / 2, width / 2);
                panel.setFaces(orientation ^ 0x30);
                addC(panel, edit);

                // The upper panel takes its size, depth and appearance code from cabinets[1] and
                // sits on top of the first section, so sections {360, 360} centre it at 360 + 180
                // = 540. cabinets[1] is read here even when edit is null.
                panel = new V_(cabinets[1].width, sectionHeights[1], cabinets[1].appearanceCode);
                panel.setRotation(0, orientation == 0x10 ? 0 : 180, 0);
                panel.setTranslation(cabinets[1].depth, sectionHeights[0] + sectionHeights[1] / 2, cabinets[1].width / 2);
                panel.setFaces(orientation ^ 0x30);
                addC(panel, edit);
            }
        }
    }
    
    
    /**
     * Returns null unless c is an ES whose width is one of six listed values and whose height
     * suits kind. Kind bits are checked in the order 4, 1, 2, and a kind with none of them set
     * also gives null.
     */
    public static float[] findSectionHeights(FurnitureModule c, int kind) {
    
        float [] sections = null;
        
        if(!(c instanceof ES))
            return sections;
        
        // The comparisons use exact float equality, so a width such as 900.5 is rejected.
        if((c.width == 360 | c.width == 450 | c.width == 540 | c.width == 720 | c.width == 810 | c.width == 900) == false)
            return sections;
        
        if((kind & 0x04) != 0) {
            if((c.height == 540 | c.height == 720) == true)
                sections = new float [] { c.height };
        }
        else if((kind & 0x01) != 0) {
            if((c.height == 270 | c.height == 360 | c.height == 450 | c.height == 540 | c.height == 720) == true)
                sections = new float [] { c.height };
        }
        else if((kind & 0x02) != 0) {
            if((c.height == 270 | c.height == 360 | c.height == 450 | c.height == 540 | c.height == 720) == true) {
                
                // For kind 2 a second module is looked up and validated through a recursive kind-1
                // call. The pair is accepted only if one of the two heights is 720, so c at 360
                // with s at 720 gives {360, 720}, with c's height first.
                FurnitureModule s = AppearanceFactory.findMatchingEntity(c, 2, 0x01);
                
                if(s != null) {
                    
                    float[] t = LS.findSectionHeights(s, 1);
                    
                    if(t != null && (c.height == 720 | s.height == 720) == true)
                        sections = new float[] { c.height, s.height };
                }
            }
        }
        
        return sections;
    }
    
    /**
     * Numbers the doors starting from the given label and returns the next label.
     * 
     * @param namestr
     * @param master
     * @param edit
     */
    public String assignLabels(String namestr, boolean master, CompoundEdit edit) {
        
        // The label is stored even when empty; getDebugName and describe test only for null.
        defined = master;
        // An empty namestr yields no prefix and no number, so every door gets an empty label and
        // "" is returned.
        label = namestr;
        
        String prefix = null;
        int number = -1;
        int length = namestr.length();
        
        // A leading digit makes the whole string a number. Otherwise the first character is the
        // prefix and the rest must parse as an integer, or parseInt throws NumberFormatException,
        // as for "A1B".
        if(length > 0) {
            // using the first character to decide alphabet or numeric.
            if(namestr.substring(0, 1).matches("[0-9]"))
                number = Integer.parseInt(namestr);
            else {
                prefix = namestr.substring(0, 1);
                if(length > 1)
                    number = Integer.parseInt(namestr.substring(1));
            }
        }
        
        ArrayList<T_> doors = new ArrayList<T_>();
        // Only T_ children are numbered. They are collected from the child group and ordered by
        // T_.sortTypes, so the numbering follows that sort.
        Iterator iter = childGroup.getAllChildren();
        
        while(iter.hasNext()) {
            Object m = iter.next();
            if(m instanceof T_)
                doors.add((T_)m);
        }
        
        T_.sortTypes(doors);
        
        StringBuilder c0 = new StringBuilder();
        // The pad width equals the count of digits given. "A01" builds "%2S", so 1 prints as " 1"
        // and becomes "01" once spaces turn into zeros; a longer number is not cut.
        c0.append('%').append(prefix == null ? length : length - 1).append('S');
        String padFormat = c0.toString();
        
        for(T_ d: doors) {
            c0.delete(0, c0.length());
            if(prefix != null)
                c0.append(prefix);
            if(number != -1) {
                c0.append(String.format(padFormat, String.valueOf(number)).replace(' ', '0'));
                // Numbers stop rising at 99 with a prefix and at 999 without, so later doors
                // repeat that value. With a prefix but no digits, the letter itself advances: A,
                // B, C.
                if((prefix == null && number < 999) | (prefix != null && number < 99))
                    number++;
            }
            else if(prefix != null)
                prefix = String.valueOf((char)(prefix.charAt(0) + 1));
            d.setNumberOption(c0.toString(), edit);
        }
        
        // Returns the label the next cabinet should start from: "A01" over two doors gives A01 and
        // A02 and returns "A03".
        c0.delete(0, c0.length());
        if(prefix != null)
            c0.append(prefix);
        if(number != -1)
            c0.append(String.format(padFormat, String.valueOf(number)).replace(' ', '0'));
        return c0.toString();
    }
    
    
    /**
     * @param flags
     */
    public static String getOptionCodes(int flags) {
        
        // Bit 1 selects between two fixed option lists that differ only in their last entry.
        if((flags & 0x01) != 0)
            return "LS0002:LS0001:LS0004:*LSH200:LSH300:LSH400:LSH500:X2PAN0";
        else
            return "LS0002:LS0001:LS0004:*LSH200:LSH300:LSH400:LSH500:X2P0N0";
    }
    
    
    /**
     * @param optcx
     * @param edit
     */
    @Override
    public void addOption(Option optcx, CompoundEdit edit) {
    
        // Only option PB0301 is passed on, to every child. Any other option, or a missing child
        // group, leaves the call without effect.
        if(childGroup != null) {
            
            String alias = optcx.getId();
            
            if(alias.equals("PB0301")) {
                Iterator iter = childGroup.getAllChildren();
                while(iter.hasNext())
                    ((Component2)iter.next()).addOption(optcx, edit);
            }
        }
    }
    
    
    /**
     * @param optcx
     * @param edit
     */
    @Override
    public void removeOption(Option optcx, CompoundEdit edit) {
        
        if(childGroup != null) {
            String alias = optcx.getId();
            
            if(alias.equals("PB0301")) {
                
                // Mirrors addOption: PB0301 is removed from every child and other ids are ignored.
                Component2 c = null;
                Iterator iter = childGroup.getAllChildren();
                
                while(iter.hasNext()) {
                    c = (Component2)iter.next();
                    c.removeOption(optcx, edit);
                }
            }
        }
    }
    

    /**
     * Sizes passed here are ignored; this cabinet's dimensions come from the constructor and
     * appendSection.
     */
    @Override
    public void resize(float dw, float dh, float dd, CompoundEdit edit) {
    }
    
    /**
     * Resets all internal Appearances to initial state.
     */
    @Override
    public void resetAppearance() {
        // Resets only the children, without calling the superclass version.
        if(childGroup != null) {
            Iterator iter = childGroup.getAllChildren();
            while(iter.hasNext()) {
                ((Component2) iter.next()).resetAppearance();
            }
        }
    }
    
    
    @Override
    public void setAppearance(int face, int scope, CompoundEdit edit) {
        
        // When scope bit 0x01 is set, the call goes on only if bit 0x02 is also set and face has
        // bit 0x02 or 0x04. Scope 0x01 returns at once, while scope 0x03 with face 0x04 continues.
        if((scope & 0x01) == 1) {
            if((scope & 0x02) == 0 || (face & 0x06) == 0)
                return;
        }
        
        if(childGroup != null) {
            
            Iterator iter = childGroup.getAllChildren();
            
            while(iter.hasNext()) {
                
                Component2 c = (Component2) iter.next();

                // Rail, LG and V2 parts keep their own appearance. All other children, doors and
                // V_ panels included, receive the call before the cabinet itself does.
                if(!(c instanceof LB | c instanceof LF | c instanceof LG | c instanceof LM | c instanceof V2))
                    c.setAppearance(face, scope, edit);
            }
        }
        
        super.setAppearance(face, scope, edit);
    }
    
    
    @Override
    public void applyAppearance(Appearance app, int face) {
        
        // Unlike setAppearance, this reaches every child and never the superclass.
        if(childGroup != null) {
            Iterator iter = childGroup.getAllChildren();
            while(iter.hasNext())
                ((Component2)iter.next()).applyAppearance(app, face);
        }
    }
    
    
    @Override
    public void applyCoordinateList(ArrayList list, int i) {
        // 'L'系は、座標リストによる寸法操作を行わない
    }
    
    
    @Override
    public String getNameWithIndex(int pIndex) {
        // No indexed name is provided for this type.
        return null;
    }
    
    
    @Override
    public void refreshAllGeometries() {
    }
    
    
    @Override
    public String getLocalizedName(Locale locale) {
        
        // The name is built once and cached, so later calls with another locale return the first
        // locale's text. getBundle sits outside the try, so its MissingResourceException reaches
        // the caller.
        if(cachedLabel == null) {
            ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
            StringBuilder b = new StringBuilder();
            // A missing key stops the build midway, and the partial text is still cached; without
            // MATERIAL.MS the name ends in "-900/720/600-".
            try {
                b.append(bundle.getString("TYPE.LS"));
                b.append(' ');
                // Type flags 0x24 with width 900, sections {360, 360} and depth 600 give the
                // TYPE.LS text, then " 2x2-FIL-900/720/600-" and the MATERIAL.MS text, with the
                // float sizes truncated to integers.
                b.append((typeFlags & 0x20) != 0 ? '2' : '1');
                b.append('x');
                b.append((typeFlags & 4) != 0 ? '2' : '1');
                b.append('-');
                b.append("FIL");
                float h = 0;
                for(float sectionHeight : this.sectionHeights)
                    h += sectionHeight;
                b.append('-');
                b.append((int) width);
                b.append('/');
                b.append((int) h);
                b.append('/');
                b.append((int) depth);
                b.append('-');
                b.append(bundle.getString("MATERIAL.MS"));
            }
            catch(MissingResourceException e) {
            }
            cachedLabel = b.toString();
        }
        return cachedLabel;
    }
    
    
    @Override
    public String getPrefix() {
        
        // appendSection clears key, so the code follows the current section sum. The last two
        // characters use the same 0x20 and 4 bits as the localized name.
        if(key == null) {
            float h = 0;
            for(float sectionHeight : sectionHeights)
                h += sectionHeight;
            StringBuilder b = new StringBuilder("LS");
            b.append(padToFourDigits(width));
            b.append(padToFourDigits(h));
            b.append(padToFourDigits(depth));
            b.append("MS");
            b.append((typeFlags & 0x20) != 0 ? '2' : '1');
            b.append((typeFlags & 4) != 0 ? '2' : '1');
            key = b.toString();
        }
        return key;
    }
    
    
    /**
     * Stores the cabinet properties under their numeric keys.
     */
    @Override
    protected HashMap getStateMap() {
        
        // Adds the fields of this class under keys 164 to 170 on top of the superclass map;
        // sectionHeights goes in as the array itself.
        HashMap map = super.getStateMap();
        // These keys must match the ones read back in restoreState.
        map.put(164, twoSided);
        map.put(165, typeFlags);
        map.put(166, sectionHeights);
        map.put(168, defined);
        map.put(170, label);
        map.put(169, face);
        return map;
    }
    
    
    @Override
    protected void restoreState(HashMap map, int count) {
        
        // Each entry is applied only when present with the expected type, so a missing or mistyped
        // entry leaves the current field value unchanged.
        Object obj = map.get(164);
        if(obj instanceof Boolean)
            twoSided = (Boolean) obj;
        obj = map.get(165);
        if(obj instanceof Integer)
            typeFlags = (Integer) obj;
        obj = map.get(166);
        if(obj instanceof float[])
            sectionHeights = (float[]) obj;
        obj = map.get(170);
        if(obj instanceof String)
            label = (String) obj;
        obj = map.get(168);
        if(obj instanceof Boolean)
            defined = (Boolean) obj;
        obj = map.get(169);
        if(obj instanceof Integer)
            face = (Integer) obj;
        // The superclass receives at least keyOffset as its count.
        super.restoreState(map, Math.max(count, keyOffset));
    }
    
    
    
    /*--------------------------------------------------------------------------------------------*/
    
    public static void sortByMode(ArrayList cabinets, int mode) {
        
        // Sorts the list in place. Collections.sort is stable, so elements the comparator treats
        // as equal keep their order.
        Collections.sort(cabinets, new ModeComparator(mode));
    }

    
    /**
     * Orders LS objects by the first corner of their enclosing assemblies; any pair where either
     * object is not an LS compares equal.
     */
    public static class ModeComparator implements Comparator {

        public static final int X_ORDER = 0x01; // 横並び
        public static final int Z_ORDER = 0x02;
        public static final int REVERSE = 0x08;
        
        public static final int ALT_ORDER = 0x04;
        
        int mode;

        public ModeComparator(int mode) {
            
            this.mode = mode;
        }

        @Override
        public int compare(Object o0, Object o1) {
            
            int c = 0;

            if(o0 instanceof LS)
            if(o1 instanceof LS) {

                // Both assemblies are dereferenced, so each LS being sorted must sit inside one.
                FurnitureModule cabinet0 = ((LS)o0).getEnclosingAssembly();
                FurnitureModule cabinet1 = ((LS)o1).getEnclosingAssembly();

                Point3f p0 = cabinet0.getCorner(0);
                Point3f p1 = cabinet1.getCorner(0);
                
                // X_ORDER takes precedence over Z_ORDER when both are set; with neither set, every
                // pair compares equal.
                if((mode & X_ORDER) != 0) {
                    
                    // Larger x sorts first, then the higher top (corner y plus cabinet height),
                    // then z, larger first unless REVERSE is set. The float differences are
                    // truncated to int, so positions less than 1 apart count as equal; a
                    // difference of 0.6 gives 0.
                    c = (int)(p1.x - p0.x);
                    if(c == 0) 
                        c = (int)(p1.y + ((LS)o1).height - (p0.y + ((LS)o0).height));
                    if(c == 0)
                        c = (int) ((mode & REVERSE) != 0 ? p0.z - p1.z : p1.z - p0.z);
                }
                else if((mode & Z_ORDER) != 0) {
                    
                    // Only the sign is used here, so small differences still decide the order. z
                    // is compared first, then top height, larger first, and REVERSE flips only the
                    // z step.
                    float z = (mode & REVERSE) != 0 ? p0.z - p1.z : p1.z - p0.z;
                    c += z < 0 ? -1 : (z > 0 ? 1 : 0);
                    if(c == 0) {
                        float d = p1.y + ((LS)o1).height - (p0.y + ((LS)o0).height);
                        c += d < 0 ? -1 : (d > 0 ? 1 : 0);
                    }
                }
            }
            
            return c;
        }
    }
}
