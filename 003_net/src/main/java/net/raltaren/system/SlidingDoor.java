/*
 * Models one sliding panel that DoorSet.buildFromCode adds, whose openingWidth (300, 400 or 550)
 * and doubleLeaf flag shape its keys and the positions of its outline points. resize keeps
 * openingWidth in step with depth by the same rule DoorSet uses, onList shifts points by
 * openingWidth and width, and collectState and restoreState carry both values through saved state.
 * Its first shape is pinned to ItemFactory.slidingDoorAppearance and most appearance changes are
 * filtered out.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Subcomponent for DoorSet
 */
public class SlidingDoor extends ShapeNode implements Externalizable
{
    private static final long serialVersionUID = 0L;
 
    /**
     * Defaults to 300 and is overwritten by DoorSet, resize and restoreState; it appears in the
     * base key, the localized name and onList's shift.
     */
    int openingWidth = 300;
    protected boolean doubleLeaf;

    /**
     * No-arg constructor required by Externalizable
     */
    public
    SlidingDoor
    ()
    { }

    /**
     * Constructor.
     */
    public
    SlidingDoor
    (
        float w,
        float h,
        float d,
        AxisAngle4f rotation,
        Vector3f translation,
        int subtype
    )
    {
        this.locked = true;

        this.width = w;
        this.height = h;
        this.depth = d;
        this.rotation = rotation;
        this.translation = translation;
        // Every new sliding door starts locked with appearance id 256.
        this.appearanceId = 256;

        // nodeType is the same value restoreState hands to the superclass.
        this.initGraph(this.nodeType);
        if (this.rotation != null) this.transform.setRotation(this.rotation);
        if (this.translation != null) this.transform.setTranslation(this.translation);
        this.transformGroup.setTransform(this.transform);
    }
    
    @Override
    public
    void
    refreshAppearance
    ()
    {
        // Whatever appearanceId holds, the first shape gets the shared sliding door appearance.
        this.shapes[0].setAppearance(ItemFactory.slidingDoorAppearance);
    }

    @Override
    public
    void
    setAppearance
    (
        int appearanceId,
        int target,
        CompoundEdit e
    )
    {
        // With target bit 0 set the call is dropped unless bit 1 is also set and the id is 514:
        // target 3 with id 514 passes, target 1 is dropped, and any target with bit 0 clear
        // passes.
        if ((target&1) == 1 && ((target&2) == 0 || appearanceId != 514))
            return;
        
        super.setAppearance(appearanceId,target,e);
    }

    /**
     * Empty, so DoorSet.applyAppearance leaves sliding doors unchanged.
     */
    @Override
    public
    void
    applyAppearance
    (
        Appearance appearance,
        int target
    )
    { }
    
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
        if (d != 0f) {
            // Depth plus d is used because the new depth is needed before super.resize runs; 600 +
            // 90 = 690 gives 300 for a double leaf and 550 otherwise.
            float newDepth = this.depth + d;
            this.openingWidth = newDepth == 340f | (this.doubleLeaf && newDepth == 690f) ? 300 :
                newDepth == 430f | (this.doubleLeaf && newDepth == 870f) ? 400 : 550;
        }
        
        super.resize(w,h,d,e);
    }
    
    @Override
    public
    void
    onList
    (
        ArrayList p,
        int mode
    )
    {
        // slide is half the width beyond 360, e.g. 120 for width 600; points are changed in place.
        float slide = (this.width-360f)/2f;
        for (int i=0; i<p.size(); i++) {
            Point3f point = (Point3f)p.get(i);
            // With mode bit 0, points right of x = 60 move by openingWidth - 300, e.g. +100 for
            // 400; with bit 2, points beyond z = ±60 move outward by slide and those between stay
            // put.
            if ((mode&1) != 0 && point.x > 60f)
                point.x += this.openingWidth-300;
            if ((mode&4) != 0) {
                point.z += (point.z > 60f ? slide : point.z < -60f ? -slide : 0f);
            }
        }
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
        if (this.cachedHash == null) {
            ResourceBundle labelTable = ResourceBundle.getBundle("AT",locale);
            StringBuilder buf = new StringBuilder();
            
            try {
                buf.append(labelTable.getString("TYPE.AI"));
            
                buf.append('-');
                buf.append("IAI");
                buf.append('-');
                buf.append((int)this.width);
                buf.append('/');
                // The middle figure is always 180 and the last is openingWidth rather than depth.
                buf.append(180);
                buf.append('/');
                buf.append(openingWidth);

                buf.append('-');
                buf.append(labelTable.getString("MATERIAL."+System180.getMaterialCode(this.appearanceId)));

                if (this.suffix != null) {
                    buf.append('-');
                    // Unlike DoorSet, the suffix is shown through its SUFFIX. label; a missing
                    // entry ends the text there, still cached.
                    buf.append(labelTable.getString("SUFFIX."+this.suffix));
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
        if (this.cachedKey == null) {
            // AI, then width, 180 and openingWidth through padToFourDigits, then _S and any
            // suffix, cached until cachedKey is cleared.
            StringBuilder buf = new StringBuilder("AI");
            buf.append(padToFourDigits(this.width));
            buf.append(padToFourDigits(180f));
            buf.append(padToFourDigits(this.openingWidth));
            buf.append("_S");
            if (this.suffix != null) {
                buf.append(this.suffix);
            }
            this.cachedKey = buf.toString();
        }
        return this.cachedKey;
    }
    
    @Override
    protected
    HashMap
    collectState
    ()
    {
        HashMap stateTable = super.collectState();
        // Keys 162 and 164 hold an Integer and a Boolean, the types restoreState casts them back
        // to.
        stateTable.put(162,this.openingWidth);
        stateTable.put(164,this.doubleLeaf);
        return stateTable;
    }

    @Override
    protected
    void
    restoreState
    (
        HashMap stateTable,
        int based
    )
    {
        // Absent entries leave the current values, so older state keeps the 300 default and false.
        Integer openingWidth = (Integer)stateTable.get(162);
        if (openingWidth != null)
            this.openingWidth = openingWidth.intValue();
        Boolean doubleLeaf = (Boolean)stateTable.get(164);
        if (doubleLeaf != null)
            this.doubleLeaf = doubleLeaf.booleanValue();
        
        // As in DoorSet, based is ignored and nodeType is passed on.
        super.restoreState(stateTable,this.nodeType);
    }
}
