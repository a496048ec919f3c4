/*
 * Models an A2 fitting as a Component2 whose four shapes are named, flagged and reshaped from its
 * width, height, a depth-derived useD value, the lockable flag and the suffix.
 * refreshAllGeometries rebuilds each shape index, and getNameWithIndex and getGeometryFlags give
 * each index its name and flag bits. applyCoordinateList moves coordinates according to those same
 * bits. resize and setUseD keep useD in step with depth, and setUseD records undo steps through
 * reflection. The size checks, the localized label, the cached key and the state map used for
 * saving and restoring all read these same fields.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.lang.reflect.Method;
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
 * Model of an A2 fitting.
 */
public class A2 extends Component2 implements Externalizable, 
    Visitor
{
    private static final long serialVersionUID = 0L;
    /**
     * Passed to initGroups by the constructor and to super.restoreState.
     */
    protected int version = 4;
    /**
     * Suffix codes; adjustSuffix hands back these exact instances, so getNameWithIndex can compare
     * suffix by identity.
     */
    static final String CODE_E = "E";
    static final String CODE_O = "O";
    static final String CODE_M = "M";
    static final String CODE_U = "U";
    
    /**
     * Current grip component, set by visit; null means there is none, as hasGrip reports.
     */
    Component2 grip = null;
    protected boolean lockable;
    protected boolean twoSided;
    /**
     * Depth value used by the geometry, the label and the key; at the default 300 the x shift in
     * applyCoordinateList is zero, and resize or setUseD change it.
     */
    int useD = 300;

    /**
     * Construct uninitialized fitting (used for externalization).
     */
    public A2()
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
    public A2(float newWidth, float newHeight, float newDepth, 
            AxisAngle4f newRotation, Vector3f newTranslation, 
            int newAppearanceCode)
    {
        // All fields are assigned before initGroups is called with this class's version.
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
        
        // The group receives the transform even when both rotation and translation were null, and
        // then the transform keeps whatever it already held.
        transformGroup.setTransform(transform);
    }
    
    /**
     * Only the option with id PB0301 is passed on, to every child in childGroup with the same
     * edit; any other option, or a missing childGroup, changes nothing.
     */
    @Override
    public void addOption(Option option, CompoundEdit edit)
    {
        if (childGroup == null)
        {
            return;
        }
        
        if (option.getId().equals("PB0301"))
        {
            for (Iterator iter = childGroup.getAllChildren(); 
            iter.hasNext();)
            {
                Component2 child = (Component2)iter.next();
                
                child.addOption(option, edit);
            }
        }
    }

    /**
     * Mirrors addOption: only PB0301 is removed from each child, and nothing happens without a
     * childGroup.
     */
    @Override
    public void removeOption(Option option, CompoundEdit edit)
    {
        if (childGroup == null)
        {
            return;
        }
        
        String id = option.getId();
        
        if (id.equals("PB0301"))
        {
            for (Iterator iter = childGroup.getAllChildren(); 
            iter.hasNext();)
            {
                Component2 child = (Component2)iter.next();
                
                child.removeOption(option, edit);
            }
        }
    }

    /**
     * Only shape 0 gets an appearance chosen by its name and appearanceCode; shapes 1 to 3 get
     * fixed shared appearances, so shapes[3] must exist even when the fitting is not lockable.
     */
    @Override
    public void resetAppearance()
    {
        shapes[0].setAppearance(AppearanceFactory.getAppearance(
                getNameWithIndex(0), appearanceCode));
        shapes[1].setAppearance(AppearanceFactory.detailPartAppearance);
        shapes[2].setAppearance(AppearanceFactory.heightPartAppearance);
        shapes[3].setAppearance(AppearanceFactory.lockAppearance);
    }

    /* (non-Javadoc)
     * @see Component2#setAppearance(int, int, CompoundEdit)
     */
    @Override
    public void setAppearance(int newCode, int changeFlags, CompoundEdit edit)
    {
        // The update is skipped when bit 1 of changeFlags is set, unless bit 2 is also set and
        // newCode has bit 2 or 4. For example, flags 1 skip it, while flags 3 with code 2 reach
        // super.setAppearance.
        if ((changeFlags&1) == 1 && 
            ((changeFlags&2) == 0 || (newCode&6) == 0))
        {
        }
        else
        {
            super.setAppearance(newCode, changeFlags, edit);
        }
    }

    /**
     * A string equal to one of the four codes is mapped onto the class constant, so identity
     * checks against CODE_U, CODE_M and CODE_O can match it; null and any other value come back
     * unchanged.
     */
    @Override
    protected String adjustSuffix(String newSuffix)
    {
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
        // Index 2 names the height part by a height band: only heights above 180 give A2_180, so a
        // height of exactly 180 gives A2_100.
        if (index == 2)
        {
            int heightCode;

            if (height > 180)
            {
                heightCode = 180;
            }
            else
            {
                heightCode = 100;
            }
            
            return "A2_" + heightCode;
        }

        // Index 3 names the lock part only when the fitting is lockable; otherwise the name is
        // null.
        if (index == 3)
        {
            if (lockable)
            {
                return "C3";
            }
            else
            {
                return null;
            }
        }

        // Suffixes are compared by reference, so they match only the constant instances; with
        // suffix M, index 0 yields A2_M and index 1 yields A2_M_1.
        String name = (suffix==CODE_U?"A2_B":suffix==CODE_M?"A2_M":
            suffix==CODE_O?"A2_T":"A2");
        
        if (index > 0)
        {
            name += ("_" + index);
        }
        
        return name;
    }

    /**
     * Returns the bits tested by applyCoordinateList: 0x1 stretches x by useD, 0x2 stretches y by
     * height, 0x4 stretches z by width, and 0x8 places the lock part.
     */
    @Override
    public int getGeometryFlags(int index)
    {
        if (index == 1)
        {
            return 0x06;
        }
        else if (index == 2)
        {
            // At heights of 180 or more the height part loses bit 0x2, so its y coordinates are
            // not shifted.
            if (height < 180)
            {
                return 0x7;
            }
            else
            {
                return 0x5;
            }
        }
        else if (index == 3)
        {
            return 0x8;
        }
        else
        {
            return 0x7;
        }
    }

    /**
     * Shape 3 is rebuilt only for lockable fittings, and appearances are reapplied after the
     * geometry has been rebuilt.
     */
    @Override
    public void refreshAllGeometries()
    {
        refreshGeometry(0);
        refreshGeometry(1);
        refreshGeometry(2);
        
        if (lockable)
        {
            refreshGeometry(3);
        }
        
        resetAppearance();
    }

    /**
     * Moves points in place by how far the fitting differs from a base of useD 300, height 180 and
     * width 360; only points past the x 60, y 80 or z 60 thresholds move.
     */
    @Override
    public void applyCoordinateList(ArrayList coordList, int flags)
    {
        // Half the width change is applied to each z side: width 540 gives 90, so z 100 moves to
        // 190 and z -100 moves to -190, while z between -60 and 60 stays put.
        float widthOffset = (width-360)/2;
        
        for (int i = 0; i < coordList.size(); i++)
        {
            Point3f p = (Point3f)coordList.get(i);

            // With useD 400, a point at x 100 moves to 200, while x 60 or below stays where it is.
            if ((flags&0x1) != 0)
            {
                if (p.x > 60)
                {
                    p.x += (useD-300);
                }
            }
                
            if ((flags&0x2) != 0)
            {
                // A height of 270 lifts every point above y 80 by 90.
                if (p.y > 80)
                {
                    p.y += (height-180);
                }
            }
                
            if ((flags&0x4) != 0)
            {
                p.z += (p.z > 60?widthOffset:
                        p.z < -60?-widthOffset:0);
            }
                
            // Lock part offset: y rises by 24 and z by half the width less 36, so a width of 540
            // adds 234 to z.
            if ((flags&0x8) != 0)
            {
                p.y += 24f;
                p.z += (width/2)-36f;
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
        // Only the flag changes; the geometry is not refreshed here.
        lockable = newLockable;
    }
    
    /**
     * Gets the depth value in use.
     * @return
     *  Depth value in use
     */
    public int getUseD()
    {
        return useD;
    }

    /**
     * Sets the depth value in use; records an undo step when an edit
     * is given.
     * @param newUseD
     *  Depth value in use
     */
    public void setUseD(int newUseD, CompoundEdit edit)
    {
        // An unchanged value produces no undo step and no refresh.
        if (useD != newUseD)
        {
            if (edit != null)
            {
                try
                {
                    Class[] parameterTypes = new Class []
                    {
                        int.class, CompoundEdit.class
                    };
                    // The stored argument arrays carry a null edit, so a call of setUseD with them
                    // records no further undo step and skips the refresh.
                    Object[] undoArgs = new Object []
                    {
                        useD, null
                    };
                    Object[] redoArgs = new Object []
                    {
                        newUseD, null
                    };
                    Method method = this.getClass()
                        .getMethod("setUseD", parameterTypes);
                
                    edit.addEdit(new MethodInvocationEdit(this, method, 
                            undoArgs, redoArgs));
                }
                catch (NoSuchMethodException e)
                {
                    // If reflection fails, the stack trace is printed and the value still changes
                    // below, but without an undo step.
                    e.printStackTrace();
                }
                catch (SecurityException e)
                {
                    e.printStackTrace();
                }
            }

            useD = newUseD;
            
            // Geometry is refreshed only when an edit is given; a call with a null edit just
            // stores the value.
            if (edit != null)
            {
                this.refreshAllGeometries();
            }
        }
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
        // Any previous grip is taken out of childGroup before the new one is stored. The new
        // component is only recorded, not added, and a null component clears the grip.
        if (grip != null && childGroup != null)
        {
            childGroup.removeChild(grip);
        }
        
        grip = component;
    }
    
    /* (non-Javadoc)
     * @see Component2#resize(float, float, float, CompoundEdit)
     */
    @Override
    public void resize(float dw, float dh, float dd, CompoundEdit edit)
    {
        // useD is derived from the depth this resize produces, before super.resize applies the
        // change; a dd of zero leaves useD as it is.
        if (dd != 0)
        {
            float newDepth = depth+dd;
        
            if (selectable)
            {
                // Selectable fittings map depth 340 (or 690 when two-sided) to 300, 430 (or 870
                // when two-sided) to 400, and any other depth to 550, so a one-sided depth of 690
                // gives 550.
                useD = (newDepth==340|(twoSided&&newDepth==690)?300:
                    (newDepth==430|(twoSided&&newDepth==870)?400:550));
            }
            else
            {
                // Non-selectable fittings use 400 when lockable; otherwise they use 483 below a
                // depth of 780 and 683 from 780 up.
                if (lockable)
                {
                    useD = 400;
                }
                else
                {
                    useD = (newDepth < 780?483:683);
                }
            }
        }
        
        super.resize(dw, dh, dd, edit);
    }
    
    @Override
    public boolean canResize(float nv, int flag)
    {
        // The unit bits are checked in the order 0x10, 0x100, 0x1000, and only the first set bit
        // decides; with none of them set, the answer is false.
        if ((flag&0x10) != 0)
        {
            if (nv==180|nv==270|nv==360|nv==450|nv==540|nv==720)
            {
                return true;
            }
        }
        else if ((flag&0x100) != 0)
        {
            // Values between 150 and 1080 in steps of 30 pass: 210 passes, while 200 fails on the
            // step. Unit 0x1000 applies the same step over 90 to 6000.
            if (nv < 150 | nv > 1080 | nv%30 != 0)
            {
            }
            else
            {
                return true;
            }
        }
        else if ((flag&0x1000) != 0)
        {
            if (nv < 90 | nv > 6000 | nv%30 != 0)
            {
            }
            else
            {
                return true;
            }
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
        // Unit 0x10 needs a value from a fixed list in steps of 90; the other units accept any
        // value in their inclusive range, with no step rule.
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
        // Moves are checked against the size rules of isValidSize.
        return isValidSize(nv, flag);
    }
    
    public static boolean isValidSize(float nv, int flag)
    {
        // Any value below 340 fails for every unit. Above that, 0x10 needs a listed value, 0x100
        // needs a multiple of 10, and 0x1000 accepts any value.
        if (nv < 340)
        {
        }
        else
        {
            if ((flag&0x10) != 0)
            {
                if (nv==340|nv==430|nv==600|nv==690|nv==780|nv==870)
                {
                    return true;
                }
            }
            else if ((flag&0x100) != 0)
            {
                if (nv%10 != 0)
                {
                }
                else
                {
                    return true;
                }
            }
            else if ((flag&0x1000) != 0)
            {
                return true;
            }
        }
        
        return false;
    }
        
    @Override
    public String getLocalizedName(Locale locale)
    {
        // The label is built once and cached, so later calls return it unchanged whatever locale
        // they pass.
        if (cachedLabel == null)
        {
            ResourceBundle b = ResourceBundle.getBundle("AT", locale);
            StringBuilder sb = new StringBuilder();
            
            // A missing bundle key stops the build at that point and the partial text is cached;
            // for example, a missing material key leaves the label ending in the dash after useD.
            try
            {
                sb.append(b.getString("TYPE.A2"));
                sb.append('-');
                sb.append("AI");
                sb.append('-');
                // Width and height are truncated to whole numbers, so 540.7 prints as 540.
                sb.append((int)width);
                sb.append('/');
                sb.append((int)height);
                sb.append('/');
                sb.append(useD);
                sb.append('-');
                sb.append(b.getString("MATERIAL."+
                        System180.getProductCode(appearanceCode)));

                if (suffix != null)
                {
                    sb.append('-');
                    sb.append(b.getString("SUFFIX."+suffix));
                }
            }
            catch (MissingResourceException e) {}
            
            cachedLabel = sb.toString();
        }
        
        return cachedLabel;
    }
    
    @Override
    public String getPrefix()
    {
        // The key is built once from A2, the padded width, height and useD, the product code and
        // any suffix; it is then returned as built while key stays non-null.
        if (key == null)
        {
            StringBuilder sb = new StringBuilder("A2");
            
            sb.append(padToFourDigits(width));
            sb.append(padToFourDigits(height));
            sb.append(padToFourDigits(useD));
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
        // Adds this class's fields under keys 160 and 162 to 164, which restoreState reads back.
        HashMap map = super.getStateMap();

        map.put(160, grip);
        map.put(162, useD);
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
        // grip is always overwritten and becomes null when key 160 is absent, while missing useD,
        // lockable or twoSided entries keep their current values.
        grip = (Component2)map.get(160);

        Integer i = (Integer)map.get(162);
        
        if (i != null)
        {
            useD = i.intValue();
        }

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
