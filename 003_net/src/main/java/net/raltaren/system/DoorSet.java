/*
 * Builds and maintains a door set node whose children are stacked FittingTwo modules, optional hex
 * head screws on those modules and optional SlidingDoor panels, all driven by a short code string.
 * buildFromCode parses that string into module heights and flags and adds the children through
 * addC. buildCode and setDepth go the other way, reading the current children to rebuild such a
 * string; setDepth then removes every child and feeds the new string back into buildFromCode.
 * Appearance calls and the PB0301 option are forwarded to the children, while getBaseKey and
 * getLocalizedName cache their strings in cachedKey and cachedHash until setDepth or resize clears
 * them.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Vector3f;

/**
 * Composite component made of door fittings, screws and sliding doors
 */
public class DoorSet extends ShapeNode implements Externalizable, Describable
{
    private static final long serialVersionUID = 0L;

    /**
     * Passed to the graph setup and to the state restore
     */
    protected int variant = 0;

    /**
     * No-arg constructor required by Externalizable
     */
    public
    DoorSet
    ()
    { }

    /**
     * Constructor.
     */
    public
    DoorSet
    (
        float w,
        float h,
        float d,
        AxisAngle4f rotation,
        Vector3f translation,
        int appearanceId
    )
    {
        this.locked = true;

        this.width = w;
        this.height = h;
        this.depth = d;
        this.rotation = rotation;
        this.translation = translation;
        this.appearanceId = appearanceId;
        
        this.selectable = false;
        
        // initGraph runs before the transform is touched; rotation and translation are written
        // into transform and then pushed to transformGroup, and a null rotation or translation
        // leaves that part of the transform unchanged.
        this.initGraph(this.variant);
        if (this.rotation != null) this.transform.setRotation(this.rotation);
        if (this.translation != null) this.transform.setTranslation(this.translation);
        this.transformGroup.setTransform(this.transform);
    }

    /**
     * Returns the possible codes for the given height and depth, or null
     */
    public
    static
    String
    eulerToAxisAngle
    (
        float rotateY,
        float height,
        float depth
    )
    {
        // Depths under 340 have no codes. Depths 690 and 870 get the tag :XHl200 and all others
        // :XHl000, appended once after the last code in the list; for example height 360 and depth
        // 430 give AS0004:AS0022:XHl000 followed by a space, and an unlisted height gives null.
        if (depth < 340f) return null;
        String tag = depth == 690f | depth == 870f ? ":XHl200 " : ":XHl000 ";
        return
            height == 180f ? "AS0002"+tag :
            height == 270f ? "AS0003"+tag :
            height == 360f ? "AS0004:AS0022"+tag :
            height == 450f ? "AS0005:AS0023:ASI105"+tag :
            height == 540f ? "AS0006:AS0033:AS0024:AS0222:ASI106"+tag :
            height == 720f ? "AS0008:AS0044:AS0224:AS0233:AS2222:ASI308"+tag :
            null;
    }

    /**
     * Uses the attached attributes to determine if this door is hinged
     */
    public
    boolean
    isHinged
    ()
    {
        if (this.label == null)
            return false;

        // The flags are read from the last six characters of the label, which throws
        // StringIndexOutOfBoundsException for a label shorter than six; the H test is case
        // sensitive.
        return (this.label.substring(this.label.length()-6)).indexOf("H") != -1;
    }
    
    /**
     * Uses the attached attributes to determine if this door is locked
     */
    public
    boolean
    isLocked
    ()
    {
        if (this.label == null)
            return false;

        // Unlike isHinged, the flags are upper-cased first, so the lower-case l that buildCode
        // writes for a locking screw counts as locked.
        return (this.label.substring(this.label.length()-6)).toUpperCase().indexOf("L") != -1;
    }

    /**
     * Adds child components as specified by the code string
     */
    public
    void
    buildFromCode
    (
        int insetDirection,
        String code,
        CompoundEdit cEdit
    )
    {
        // Slot and full code are kept so that isHinged, isLocked and setDepth can reuse them.
        // Existing children are not removed here, so a rebuild has to remove them first, as
        // setDepth does.
        this.slot = insetDirection;
        this.label = code;

        // For AS0022:XHl200 the last six characters are XHl200, giving hinged (H), locked (l,
        // matched case-insensitively) and alt (the digit 2).
        String properties = code.substring(code.length()-6);
        boolean hinged = properties.indexOf("H") != -1;
        boolean locked = properties.toUpperCase().indexOf("L") != -1;
        boolean alt = properties.indexOf("2") != -1;
        // useD is the opening width handed to each fitting: depth 340, or 690 with alt, gives 300;
        // depth 430, or 870 with alt, gives 400; anything else, such as 690 without alt, gives
        // 550. SlidingDoor.resize applies the same rule.
        int useD = this.depth == 340f | (alt && this.depth == 690f) ? 300 :
            this.depth == 430f | (alt && this.depth == 870f) ? 400 : 550;
    
        /**
         * Rebuild modules
         */
        int lastZero = code.substring(0,6).lastIndexOf('0');
        // The module count comes from the last zero in the first six characters: AS0022 has it at
        // index 3, giving 5-3 = 2 modules; AS0004 gives 1, AS0233 gives 3, ASI105 gives 1, and
        // AS2222, with no zero, gives 4.
        int count = lastZero == -1 ? 4 : 5-lastZero;
        int[] moduleHeights = new int[count];
        /**
         * Module heights are read right-to-left from the code
         */
        for (int i=0,j=5; j>=6-count; i++,j--) {
            // Each digit is a module height in units of 90, read from index 5 leftwards, so AS0233
            // yields 270, 270, 180 and the first entry becomes the bottom module.
            moduleHeights[i] = Integer.parseInt(code.substring(j,j+1))*90;
        }
        
        float dY = 0f;
        Vector3f t;
        for (int i=0; i<count; i++) {
            t = new Vector3f(0f,dY,0f);
            Object action = null;

            String orientation;
            if (moduleHeights.length > 1) {
                // The bottom module is U, the top O, any between M, and a lone module E.
                orientation = i == 0 ? "U" : i == moduleHeights.length-1 ? "O" : "M";
            }
            else {
                orientation = "E";
            }

            // Each fitting spans the full width and depth at the running height dY; slot, suffix,
            // useD and alt are all set before rebuildGeometry is called.
            FittingTwo fitting = new FittingTwo(this.width,moduleHeights[i],this.depth,Rotations.identityRotation,t,this.appearanceId);
            fitting.setSlot(this.slot);
            fitting.setSuffix(orientation,null);
            fitting.setUseD(useD,null);
            fitting.alt = alt;
            fitting.rebuildGeometry();
            addC(fitting,cEdit);

            if (hinged) {
                // verticale versatz 
                int offset = 0;
                // The screw sits at the top edge of its module, raised by 7 on a bottom module and
                // 9 on a middle one; top and lone modules get no extra offset.
                if (orientation == "U")     offset = 7;
                else if (orientation == "M") offset = 9;

                HexHeadScrew hs;
                // Only the topmost module of a locked code gets a locking screw, carrying suffix
                // EA and the link option looked up for LK.
                if (locked && i==moduleHeights.length-1) {
                    hs = new LockingHexHeadScrew(this.width,this.height,this.depth,Rotations.identityRotation,
                        new Vector3f(t.x,t.y+moduleHeights[i]+offset,0f));
                    hs.setSuffix("EA",null);
                    String rKey = ItemFactory.lookupCode("LK");
                    ((LockingHexHeadScrew)hs).applyLinkOption(rKey,1,cEdit);
                }
                else {
                    hs = new HexHeadScrew(this.width,this.height,this.depth,Rotations.identityRotation,
                        new Vector3f(t.x,t.y+moduleHeights[i]+offset,0f));
                }
                hs.rebuildGeometry();
                addC(hs,cEdit);
                // This attachment is what buildCode and setDepth read back to recover the hinged
                // and locked flags.
                fitting.setAttachedChild(hs);
            }
            
            // Modules stack upwards, e.g. two 180 modules give fittings at y 0 and 180.
            dY += moduleHeights[i];
        }
        
        // Codes starting with ASI also get sliding doors, the digit at index 3 being their count,
        // so ASI308 adds three beside its single 720 module.
        if (code.substring(0,3).equals("ASI")) {
            int count2 = Integer.parseInt(code.substring(3,4));
            // The first sliding door sits 180 below the set's height and each further one 140
            // lower: height 720 with three doors gives 540, 400 and 260.
            float y = this.height-180f;
            for (int i=0; i<count2; i++) {
                t = new Vector3f(0f,y,0f);
                SlidingDoor slider = new SlidingDoor(this.width,80f,this.depth,Rotations.identityRotation,t,514);
                slider.setSlot(this.slot);
                slider.doubleLeaf = alt;
                slider.openingWidth = useD;
                slider.rebuildGeometry();
                addC(slider,cEdit);
            
                y -= 140f;
            }
        }
    }

    
    // ************************************************
    // Describable implementation
    // ************************************************

    /**
     * Returns a short display label
     */
    @Override
    public
    String
    getDisplayName
    ()
    {
        StringBuilder buf = new StringBuilder();
        
        // Locked is tested before hinged, so a locked set shows AZ, a hinged one AG and any other
        // just A.
        buf.append("A");
        if (this.isLocked())
            buf.append("Z");
        else if (this.isHinged())
            buf.append("G");
        
        return buf.toString();
    }

    /**
     * Returns a detail description built from the base key and the options
     */
    @Override
    public
    String
    getDescription
    ()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(this.getBaseKey());
    
        // Options are always rendered with the German locale, and each non-empty part is joined
        // with an underscore.
        String localizedOptions = this.getLocalizedOptions(Locale.GERMAN,true);
        if (localizedOptions.length() > 0) {
            buf.append("_");
            buf.append(localizedOptions);
        }
        // For a hinged set the options of the LockingHexHeadScrew child found by findChild are
        // appended; if none is found the marker G is appended, giving the base key followed by _G.
        if (this.isHinged()) {
            ShapeNode screw = this.findChild(0,LockingHexHeadScrew.class);
            if (screw != null) {
                localizedOptions = screw.getLocalizedOptions(Locale.GERMAN,true);
                if (localizedOptions.length() > 0) {
                    buf.append("_");
                    buf.append(localizedOptions);
                }
            }
            else {
                buf.append("_");
                buf.append("G");            
            }
        }
        
        return buf.toString();
    }

    // ************************************************
    // Option handling
    // ************************************************

    /**
     * Adds the option to all children
     */
    @Override
    public
    void
    addOption
    (
        Option option,
        CompoundEdit cEdit
    )
    {
        if (this.subGroup == null)
            return;
        
        // Only the option with code PB0301 is passed on, to every child; any other option is
        // ignored and nothing is recorded on the set itself.
        if (option.getCode().equals("PB0301")) {
            ShapeNode child;
            for (Iterator i=this.subGroup.getAllChildren(); i.hasNext(); ) {
                child = (ShapeNode)i.next();
                child.addOption(option,cEdit);
            }
        }
    }

    /**
     * Removes the option from all children
     */
    @Override
    public
    void
    removeOption
    (
        Option option,
        CompoundEdit cEdit
    )
    {
        if (this.subGroup == null)
            return;
        
        // Mirrors addOption: only PB0301 is removed, from every child.
        if (option.getCode().equals("PB0301")) {
            ShapeNode child;
            for (Iterator i=this.subGroup.getAllChildren(); i.hasNext(); ) {
                child = (ShapeNode)i.next();
                child.removeOption(option,cEdit);
            }
        }
    }

    // ************************************************
    // Appearance-specific overriden methods
    // ************************************************

    /**
     * Redirects the message to all children
     */
    @Override
    public
    void
    refreshAppearance
    ()
    {
        if (this.subGroup == null)
            return;

        // Only the children are refreshed; this node itself is not.
        ShapeNode child;
        for (Iterator i=this.subGroup.getAllChildren(); i.hasNext(); ) {
            child = (ShapeNode)i.next();
            child.refreshAppearance();
        }
    }

    /**
     * Overriden method; passes the call to all fittings first, then to the superclass
     */
    @Override
    public
    void
    setAppearance
    (
        int appearanceId,
        int target,
        CompoundEdit cEdit
    )
    {
        if (this.subGroup != null) {
            Object child;
            for (Iterator i=this.subGroup.getAllChildren(); i.hasNext(); ) {
                child = i.next();
                // Only FittingTwo children take the new appearance; screws and sliding doors keep
                // theirs, and the superclass then handles the set's own appearance.
                if (child instanceof FittingTwo) {
                    ((FittingTwo)child).setAppearance(appearanceId,target,cEdit);
                }
            }
        }

        super.setAppearance(appearanceId,target,cEdit);
    }

    /**
     * Redirects the call to all children
     */
    @Override
    public
    void
    applyAppearance
    (
        Appearance appearance,
        int target
    )
    {
        if (this.subGroup == null)
            return;

        ShapeNode child;
        // SlidingDoor children receive this too but their applyAppearance is empty.
        for (Iterator i=this.subGroup.getAllChildren(); i.hasNext(); ) {
            child = (ShapeNode)i.next();
            child.applyAppearance(appearance,target);
        }
    }

    /**
     * Tests whether the size is allowed for the given direction flags
     */
    public
    static
    boolean
    isValidSize
    (
        float depth,
        int orientation
    )
    {
        // Flags are tested in order 0x10, 0x100, 0x1000 and the first set one decides: 0x10
        // accepts only the listed multiples of 90 from 360 to 900, 0x100 accepts 270 to 1170
        // inclusive, 0x1000 accepts 270 to 6000 inclusive, and with none set the result is false.
        if ((orientation&0x10) != 0) {
            return
                depth == 360f | depth == 450f | depth == 540f | depth == 630f | depth == 720f | depth == 810f | depth == 900f;
        }
        else if ((orientation&0x100) != 0) {
            return !(depth < 270f || depth > 1170f);
        }
        else if ((orientation&0x1000) != 0) {
            return !(depth < 270f || depth > 6000f);
        }
        
        return false;
    }
    
    /**
     * Returns true for special sizes
     */
    @Override
    public
    boolean
    isDrawable
    (
        float crossSectionSize,
        int orientation
    )
    {
        // isSpecialSize does not read orientation, so drawability depends on the cross-section
        // size alone.
        return isSpecialSize(crossSectionSize,orientation);
    }

    /**
     * Tests whether these parameters indicate the dimensions of a special door set
     */
    public
    static
    boolean
    isSpecialSize
    (
        float crossSectionSize,
        int orientation
    )
    {
        // True for exactly 340, 430, 600, 690, 780 and 870; mixing | and || changes nothing
        // because every operand is a boolean.
        return crossSectionSize == 340f | crossSectionSize == 430f
           || crossSectionSize == 600f
           || crossSectionSize == 690f | crossSectionSize == 780f | crossSectionSize == 870f;
    }

    /**
     * Returns the localized class name
     */
    @Override
    public
    String
    getLocalizedName
    (
        Locale locale
    )
    {
        // Built once and kept in cachedHash until setDepth or resize clears it; width 600, height
        // 360, depth 690 gives the type label, -SAI-600/360/690-, then the material label and any
        // suffix.
        if (this.cachedHash == null) {
            ResourceBundle labelTable = ResourceBundle.getBundle("AT",locale);
            StringBuilder buf = new StringBuilder();
            
            // A missing key stops the text at that point, yet the partial result is still cached;
            // the bundle is loaded outside the try, so a missing bundle is not caught here.
            try {
                buf.append(labelTable.getString("TYPE.AS"));
            
                buf.append('-');
                buf.append("SAI");
                buf.append('-');
                buf.append((int)this.width);
                buf.append('/');
                buf.append((int)this.height);
                buf.append('/');
                buf.append((int)this.depth);

                buf.append('-');
                buf.append(labelTable.getString("MATERIAL."+System180.getMaterialCode(this.appearanceId)));

                if (this.suffix != null) {
                    buf.append('-');
                    buf.append(this.suffix);
                }
            }
            catch (MissingResourceException e) { }

            this.cachedHash = buf.toString();
        }

        return this.cachedHash;
    }

    /**
     * Returns the cached base key
     */
    @Override
    public
    String
    getBaseKey
    ()
    {
        // Cached like the localized name: AS, then width, height and depth each through
        // padToFourDigits, then the material code and any suffix.
        if (this.cachedKey == null) {
            StringBuilder buf = new StringBuilder("AS");
            buf.append(padToFourDigits(this.width));
            buf.append(padToFourDigits(this.height));
            buf.append(padToFourDigits(this.depth));
            buf.append(System180.getMaterialCode(this.appearanceId));
            if (this.suffix != null) {
                buf.append(this.suffix);
            }
            this.cachedKey = buf.toString();
        }
        return this.cachedKey;
    }
    
    /**
     * Builds the code string describing the current children for the given height
     */
    public
    String
    buildCode
    (
        float rotateY
    )
    {
        // The flags come from the children, not from label: each FittingTwo counts as one door, an
        // attached child marks hinged, an attached LockingHexHeadScrew marks locked and any alt
        // fitting marks alternate width.
        boolean isHinged = false;
        boolean isLocked = false;
        boolean isAltWidth = false;
        boolean hasSlider = false;
        int doorCount = 0;

        if (this.subGroup != null) {
            ShapeNode child;
            for (Iterator i=this.subGroup.getAllChildren(); i.hasNext(); ) {
                child = (ShapeNode)i.next();
                if (child instanceof SlidingDoor) {
                    hasSlider = true;
                    continue;
                }
                
                if (child instanceof FittingTwo) {
                    if (((FittingTwo)child).hasAttachedChild()) isHinged = true;
                    if (((FittingTwo)child).attachedChild instanceof LockingHexHeadScrew) isLocked = true;
                    if (((FittingTwo)child).alt) isAltWidth = true;
                    doorCount++;
                }
            }
        }

        StringBuilder buf = new StringBuilder("AS");
        
        // rotateY picks the pattern and door count and slider choose the variant; 540 with two
        // hinged fittings and no slider gives AS0033:XH0000, which buildFromCode reads back as two
        // 270 modules with screws. An unlisted value adds no digits after AS.
        if (rotateY == 180f) buf.append("0002");
        else if (rotateY == 270f) buf.append("0003");
        else if (rotateY == 360f) buf.append(doorCount == 1 ? "0004" : "0022");
        else if (rotateY == 450f) buf.append(hasSlider ? "I105" : doorCount == 1 ? "0005" : "0023");
        else if (rotateY == 540f) buf.append(hasSlider ? "I206" : doorCount == 1 ? "0006" : doorCount == 2 ? "0033" : "0222");
        else if (rotateY == 720f) buf.append(hasSlider ? "I308" : doorCount == 1 ? "0008" : doorCount == 2 ? "0044" : "2222");

        // The tail is X, then H or 0, l or 0, 2 or 0, then 00, matching the positions
        // buildFromCode, isHinged and isLocked read.
        buf.append(":X");
        buf.append(isHinged ? 'H' : '0');
        buf.append(isLocked ? 'l' : '0');
        buf.append(isAltWidth ? '2' : '0');
        buf.append("00");

        return buf.toString();
    }

    /**
     * Changes the height of this group and regenerates all children
     */
    public
    void
    setDepth
    (
        float depth,
        CompoundEdit cEdit
    )
    {
        // The new value becomes the height, and both caches are cleared because key and name
        // contain it.
        height = depth;
        this.cachedKey = null;
        this.cachedHash = null;
    
        boolean isHinged = false;
        boolean isLocked = false;
        boolean isAltWidth = false;
        boolean hasSlider = false;
        int doorCount = 0;
    
        ShapeNode child;
        if (this.subGroup != null) {
            // Flags are gathered from each child before removeC takes it away, since the new code
            // is built from them.
            for (Iterator i=this.subGroup.getAllChildren(); i.hasNext(); ) {
                child = (ShapeNode)i.next();
                if (child instanceof SlidingDoor) {
                    hasSlider = true;
                }
                else if (child instanceof FittingTwo) {
                    if (((FittingTwo)child).hasAttachedChild()) isHinged = true;
                    if (((FittingTwo)child).attachedChild instanceof LockingHexHeadScrew) isLocked = true;
                    if (((FittingTwo)child).alt) isAltWidth = true;
                    doorCount++;
                }

                removeC(child,cEdit);
            }
        }
        
        StringBuilder buf = new StringBuilder("AS");

        // Same mapping as buildCode keyed on the new height; changing to 450 with a slider gives
        // ASI105, one 450 module plus one sliding door.
        if (height == 180f) buf.append("0002");
        else if (height == 270f) buf.append("0003");
        else if (height == 360f) buf.append(doorCount == 1 ? "0004" : "0022");
        else if (height == 450f) buf.append(hasSlider ? "I105" : doorCount == 1 ? "0005" : "0023");
        else if (height == 540f) buf.append(hasSlider ? "I206" : doorCount == 1 ? "0006" : doorCount == 2 ? "0033" : "0222");
        else if (height == 720f) buf.append(hasSlider ? "I308" : doorCount == 1 ? "0008" : doorCount == 2 ? "0044" : "2222");

        buf.append(":X");
        buf.append(isHinged ? 'H' : '0');
        buf.append(isLocked ? 'l' : '0');
        buf.append(isAltWidth ? '2' : '0');
        buf.append("00");
        
        // The current slot is reused, and buildFromCode replaces label with the new code.
        this.buildFromCode(this.slot,buf.toString(),cEdit);
    }

    @Override
    public
    void
    resize
    (
        float w,
        float h,
        float d,
        CompoundEdit e
    )
    {
        // An all-zero resize returns before anything changes, caches included.
        if (w == 0f && h == 0f && d == 0f)
            return;
        
        /**
         * Dispatcher call; the doors don't change their height
         */
        if (this.subGroup != null) {
            ShapeNode child;
            for (Iterator i=this.subGroup.getAllChildren(); i.hasNext(); ) {
                child = (ShapeNode)i.next();
                child.resize(w,0f,d,e);
            }
        }
    
        // The set's own height still grows by h although its children keep theirs.
        this.width += w;
        this.height += h;
        
        if (d != 0f) {
            this.depth += d;
            // The depth change feeds the translation only when slot bit 0x20 is set; otherwise d
            // is zeroed.
            if ((this.slot&0x20) == 0) {
                d = 0f;
            }
        }

        // The set shifts by half the width change: w = 90 with d zeroed translates by (0, 0, 45).
        this.translate(d,0f,w/2f,null);
        this.cachedKey = null;
        this.cachedHash = null;
    }
    
    /**
     * Overriden method; restores the state using the current variant
     */
    @Override
    protected
    void
    restoreState
    (
        HashMap stateTable,
        int based
    )
    {
        // The based argument is ignored; variant, also given to initGraph, is passed instead.
        super.restoreState(stateTable,this.variant);
    }
}
