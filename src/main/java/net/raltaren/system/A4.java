/*
 * Models an A4 fitting as a Component2 with three shapes whose geometry follows the width, the
 * height and an effective depth in which 870 counts as 430. applyCoordinateList shifts coordinates
 * by the bits from getGeometryFlags, and the same effective depth feeds the localized label and
 * the cached key. In this class, lockable and twoSided do not affect the geometry; they are saved
 * and restored through the state map, and visit swaps the grip. The resize and move checks accept
 * fixed values whatever the unit bits, while isValidSpan keeps per-unit rules.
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

/**
 * Model of an A4 fitting.
 */
public class A4 extends Component2 implements Externalizable, 
    Visitor
{
    private static final long serialVersionUID = 0L;
    /**
     * Passed to initGroups by the constructor and to super.restoreState.
     */
    protected int version = 3;
    /**
     * adjustSuffix returns these same instances, so the identity checks in getNameWithIndex can
     * match them.
     */
    static final String CODE_E = "E";
    static final String CODE_O = "O";
    static final String CODE_M = "M";
    static final String CODE_U = "U";
    
    protected boolean lockable;
    protected boolean twoSided;
    /**
     * Grip set by visit; null means there is none.
     */
    Component2 grip = null;

    /**
     * Construct uninitialized fitting (used for externalization).
     */
    public A4()
    {
    }
    
    /**
     * Construct fitting.
     * @param newWidth
     *  Horizontal length
     * @param newHeight
     *  Vertical height
     * @param newDepth
     *  Depth
     * @param newRotation
     *  Rotation
     * @param newTranslation
     *  Translation
     * @param newAppearanceCode
     *  Appearance code
     */
    public A4(float newWidth, float newHeight, float newDepth, 
            AxisAngle4f newRotation, Vector3f newTranslation, 
            int newAppearanceCode)
    {
        // Fields are assigned before initGroups is called. Rotation and translation reach the
        // transform only when non-null, and the group receives the transform either way.
        locked = true;
        width = newWidth;
        height = newHeight;
        depth = newDepth;
        rotation = newRotation;
        translation = newTranslation;
        appearanceCode = newAppearanceCode;
        initGroups(version);
        
        if (newRotation != null)
        {
            transform.setRotation(newRotation);
        }
        
        if (newTranslation != null)
        {
            transform.setTranslation(newTranslation);
        }
        
        transformGroup.setTransform(transform);
    }
    
    @Override
    public void addOption(Option option, CompoundEdit edit)
    {
        if (childGroup == null)
        {
            return;
        }
        
        // Only the PB0301 option is forwarded, to each child with the same edit; other options, or
        // a missing childGroup, change nothing.
        if (option.getId().equals("PB0301"))
        {
            Component2 child = null;
            
            for (Iterator iter = childGroup.getAllChildren(); 
            iter.hasNext();)
            {
                child = (Component2)iter.next();
                
                child.addOption(option, edit);
            }
        }
    }

    @Override
    public void removeOption(Option option, CompoundEdit edit)
    {
        if (childGroup == null)
        {
            return;
        }
        
        String id = option.getId();
        
        // Uses the same filter as addOption, removing PB0301 from each child.
        if (id.equals("PB0301"))
        {
            Component2 child = null;
            
            for (Iterator iter = childGroup.getAllChildren(); 
            iter.hasNext();)
            {
                child = (Component2)iter.next();
                
                child.removeOption(option, edit);
            }
        }
    }
    
    /**
     * Depth used for geometry and naming; a depth of 870 counts as 430.
     */
    protected float getEffectiveSize()
    {
        // A depth of 600 is returned as is, while 870 gives 430, so depths 430 and 870 yield the
        // same x shift, label and key.
        return (depth==870?430:depth);
    }
    
    @Override
    public void resetAppearance()
    {
        // Only three shapes are set here: shape 0 gets an appearance from its name and
        // appearanceCode, while shapes 1 and 2 get fixed shared appearances.
        shapes[0].setAppearance(AppearanceFactory.getAppearance(
                getNameWithIndex(0), appearanceCode));
        shapes[1].setAppearance(AppearanceFactory.detailPartAppearance);
        shapes[2].setAppearance(AppearanceFactory.heightPartAppearance);
    }

    /* (non-Javadoc)
     * @see Component2#setAppearance(int, int, CompoundEdit)
     */
    @Override
    public void setAppearance(int newCode, int changeFlags, CompoundEdit edit)
    {
        // Skipped when bit 1 of changeFlags is set, unless bit 2 is also set and newCode has bit 2
        // or 4; flags 1 skip it, while flags 3 with code 4 reach super.setAppearance.
        if ((changeFlags&1) == 1 && 
            ((changeFlags&2) == 0 || (newCode&6) == 0))
        {
        }
        else
        {
            super.setAppearance(newCode, changeFlags, edit);
        }
    }

    @Override
    protected String adjustSuffix(String newSuffix)
    {
        // Equal strings become the class constants so that reference comparisons of suffix match;
        // null or other values pass through unchanged.
        if (newSuffix != null)
        {
            if (newSuffix.equals(CODE_E))
            {
                return CODE_E;
            }

            if (newSuffix.equals(CODE_O))
            {
                return CODE_O;
            }

            if (newSuffix.equals(CODE_M))
            {
                return CODE_M;
            }

            if (newSuffix.equals(CODE_U))
            {
                return CODE_U;
            }
        }
        
        return newSuffix;
    }

    @Override
    public String getNameWithIndex(int index)
    {
        if (index == 2)
        {
            // Index 2 always uses the single height part name, whatever the height.
            return "A4_430";
        }

        // Other indices use the A2 base names, chosen by suffix reference: suffix U at index 1
        // gives A2_B_1.
        String name = (suffix==CODE_U?"A2_B":suffix==CODE_M?"A2_M":
            suffix==CODE_O?"A2_T":"A2");
        
        if (index > 0)
        {
            name += ("_" + index);
        }
        
        return name;
    }

    @Override
    public int getGeometryFlags(int index)
    {
        // Index 1 gets bits 0x2 and 0x4 (y and z stretch); every other index also gets 0x1 for the
        // x stretch.
        if (index == 1)
        {
            return 0x06;
        }
        else
        {
            return 0x07;
        }
    }

    @Override
    public void applyCoordinateList(ArrayList coordList, int flags)
    {
        // Half the width change is applied per z side: width 720 gives 180, so z 100 becomes 280
        // and z -100 becomes -280.
        float widthOffset = (width-360)/2;
        
        for (int i = 0; i < coordList.size(); i++)
        {
            Point3f p = (Point3f)coordList.get(i);

            if ((flags&0x1) != 0)
            {
                // Points past x 60 move by the effective depth minus 325: depth 600 adds 275, and
                // depth 870 (effective 430) adds 105.
                if (p.x > 60)
                {
                    p.x += (getEffectiveSize()-325);
                }
            }
                
            if ((flags&0x2) != 0)
            {
                // Points above y 60 follow the height change, so a height of 360 adds 180.
                if (p.y > 60)
                {
                    p.y += (height-180);
                }
            }
                
            if ((flags&0x4) != 0)
            {
                p.z += (p.z > 60?widthOffset:
                        p.z < -60?-widthOffset:0);
            }
        }
    }
    
    /**
     * Is lockable?
     * @return
     *  True if lockable, false if not
     */
    public boolean isLockable()
    {
        return lockable;
    }

    /**
     * Sets lockable flag.
     * @param newLockable
     *  True to indicate lockable
     */
    public void setLockable(boolean newLockable)
    {
        lockable = newLockable;
    }
    
    /**
     * Test if grip is present.
     * @return boolean
     * True if grip present, false if not
     */
    public boolean hasGrip()
    {
        return grip != null;
    }
    
    @Override
    public void visit(Component2 component)
    {
        // The previous grip leaves childGroup before the new component is stored; the new one is
        // only recorded, and null clears it.
        if (grip != null && childGroup != null)
        {
            childGroup.removeChild(grip);
        }
        
        grip = component;
    }
    
    @Override
    public boolean canResize(float nv, int flag)
    {
        // Only 360 and 720 pass, whatever the flag, so 450 fails even with unit bit 0x10.
        if (nv==360|nv==720)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Tests span validity for a given unit type.
     * @param nv
     *  Span
     * @param flag
     *  Unit type bitmask
     * @return
     *  True if passes, false if not
     */
    public static boolean isValidSpan(float nv, int flag)
    {
        // Bits are checked in the order 0x10, 0x100, 0x1000, and only the first set bit decides.
        // 0x10 needs a listed value; the others need any value within 270 to 1170, or 270 to 6000,
        // inclusive.
        if ((flag&0x10) != 0)
        {
            if (nv==360|nv==450|nv==540|nv==630|nv==720|nv==810|nv==900)
            {
                return true;
            }
        }
        else if ((flag&0x100) != 0)
        {
            if (nv < 270 | nv > 1170)
            {
            }
            else
            {
                return true;
            }
        }
        else if ((flag&0x1000) != 0)
        {
            if (nv < 270 | nv > 6000)
            {
            }
            else
            {
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    public boolean canMove(float nv, int flag)
    {
        // Moves use isValidSize, which ignores the flag and accepts only 430, 600, 690, 780 and
        // 870.
        return isValidSize(nv, flag);
    }
    
    public static boolean isValidSize(float nv, int flag)
    {
        if (nv==430|nv==600|nv==690|nv==780|nv==870)
        {
            return true;
        }
        
        return false;
    }
        
    @Override
    public String getLocalizedName(Locale locale)
    {
        // Built once and cached, so later calls with another locale get the first label.
        if (cachedLabel == null)
        {
            ResourceBundle b = ResourceBundle.getBundle("AT", locale);
            StringBuilder sb = new StringBuilder();
            
            // A missing key ends the text where the lookup failed, and -VS+ is added only after
            // the material lookup succeeds.
            try
            {
                sb.append(b.getString("TYPE.AH"));
                sb.append('-');
                sb.append("HRI");
                sb.append('-');
                sb.append((int)width);
                sb.append('/');
                sb.append((int)height);
                sb.append('/');
                // Uses the effective depth, so a depth of 870 prints as 430.
                sb.append((int)getEffectiveSize());
                sb.append('-');
                sb.append(b.getString("MATERIAL."+
                        System180.getProductCode(appearanceCode)));
                sb.append("-VS+");
            }
            catch (MissingResourceException e) {}
            
            cachedLabel = sb.toString();
        }
        
        return cachedLabel;
    }
    
    @Override
    public String getPrefix()
    {
        // Built once from A4, the padded width, height and effective depth, the product code and
        // any suffix, then returned as built while key is non-null.
        if (key == null)
        {
            StringBuilder sb = new StringBuilder("A4");
            
            sb.append(padToFourDigits(width));
            sb.append(padToFourDigits(height));
            sb.append(padToFourDigits(getEffectiveSize()));
            sb.append(System180.getProductCode(appearanceCode));

            if (suffix != null)
            {
                sb.append(suffix);
            }
            
            key = sb.toString();
        }
        
        return key;
    }
    
    /* (non-Javadoc)
     * @see Component2#getStateMap()
     */
    @Override
    protected HashMap getStateMap()
    {
        // Stores grip and the two flags under keys 160, 163 and 164; unlike A2 there is no useD
        // entry.
        HashMap map = super.getStateMap();

        map.put(160, grip);
        map.put(163, lockable);
        map.put(164, twoSided);
        
        return map;
    }
    
    /* (non-Javadoc)
     * @see Component2#restoreState(HashMap, int)
     */
    @Override
    protected void restoreState(HashMap map, int revision)
    {
        // grip takes whatever key 160 holds, or null if it is absent; missing flag entries keep
        // their current values.
        grip = (Component2)map.get(160);

        Boolean flag = (Boolean)map.get(163);
        
        if (flag != null)
        {
            lockable = flag.booleanValue();
        }

        flag = (Boolean)map.get(164);
        
        if (flag != null)
        {
            twoSided = flag.booleanValue();
        }

        super.restoreState(map, version);
    }
}
