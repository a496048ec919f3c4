/*
 * Models a part whose appearance calls are forwarded to each child component, while addOption and
 * removeOption do nothing. Its size lives in width, height and depth. resize updates them and,
 * when an edit is supplied, removes every child and calls setCommand, which only stores the
 * command in tag. applyCoordinateList shifts vertices outside fixed central bands by the height
 * above 450 and the width above 270. minCount is the section count at construction and the floor
 * at restore.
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

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

public class VV extends Component2 implements Externalizable
{
    private static final long serialVersionUID = 0L;
    /**
     * Section count for initGroups in the constructor and the minimum applied in restoreState.
     */
    protected int minCount = 1;

    // Constructors
    public VV()
    {
        super();
    }

    public VV(float w, float h, float d, int appearanceCode)
    {
        locked = true;

        width = w;
        height = h;
        depth = d;

        this.appearanceCode = appearanceCode;

        initGroups(minCount);
        refreshAllGeometries();
    }

    
    /**
     * faceIndex and edit are not read; only tag changes, and nothing is added to the edit here.
     */
    public void setCommand(int faceIndex, String command, CompoundEdit edit)
    {
        tag = command;
    }

    // Parent method override
    @Override
    public void addOption(Option o, CompoundEdit edit)
    {
    }

    // Parent method override
    @Override
    public void removeOption(Option o, CompoundEdit edit)
    {
    }


    // Parent method override
    @Override
    public void resize(float dx, float dy, float dz, CompoundEdit edit)
    {
        if (dx != 0 || dy != 0 || dz != 0)
        {
            // Dimensions change even when edit is null, but children are removed only when an edit
            // is present.
            this.width = width + dx;
            this.height = height + dy;
            this.depth = depth + dz;

            // Remove children and update them.
            if (edit != null)
            {
                if (childGroup != null)
                {
                    Iterator iter = childGroup.getAllChildren();

                    while(iter.hasNext())
                    {
                        Object child = iter.next();

                        // Each child is removed through removeC, with the caller's edit passed
                        // along.
                        removeC((Component2)child, edit);
                    }
                }

                // faces and tag are inherited fields; the stored command is set again unchanged.
                setCommand(faces, tag, edit);
            }

            // Unlike V2, there is no translate or geometry refresh here, only cache clearing so
            // the label and key are rebuilt.
            key = null;
            cachedLabel = null;
        }
    }

    
    // Appearance override
    @Override
    public void resetAppearance()
    {
        // Only the children are reset; with no child group this does nothing.
        if (childGroup != null)
        {
            Iterator iter = childGroup.getAllChildren();

            while(iter.hasNext())
            {
                Component2 child = (Component2)iter.next();

                child.resetAppearance();
            }
        }
    }

    // Appearance override
    @Override
    public void setAppearance(int code, int flags, CompoundEdit edit)
    {
        // Accept apperance only if model part
        // supports it.
        if ((flags & 1) != 1 || ((flags & 2) != 0 && (code & 6) != 0))
        {
            super.setAppearance(code, flags, edit);
        }
    }


    // Appearance override
    @Override
    public void applyAppearance(Appearance a, int mask)
    {
        // The appearance and mask go to every child; with no child group nothing happens.
        if (childGroup != null)
        {
            Iterator iter = childGroup.getAllChildren();

            while(iter.hasNext())
            {
                Component2 child = (Component2)iter.next();

                child.applyAppearance(a, mask);
            }
        }
    }


    // C overrides
    @Override
    public void applyCoordinateList(ArrayList list, int flags)
    {
        // flags is not read, and points within 60 of the centre in y or 65 in z stay put. With
        // height 630, yShift is 90, so y 100 becomes 190 and y -100 becomes -190, while y 30 is
        // unchanged.
        float yShift = (height - 450) / 2;
        float zShift = (width - 270) / 2;

        for (int i = 0; i < list.size(); i++)
        {
            Point3f pos = (Point3f)list.get(i);

            if (pos.y > 60)
            {
                pos.y += yShift;
            }
            else if (pos.y < -60)
            {
                pos.y -= yShift;
            }

            if (pos.z > 65)
            {
                pos.z += zShift;
            }
            else if (pos.z < -65)
            {
                pos.z -= zShift;
            }
        }
    }

    @Override
    public String getNameWithIndex(int i)
    {
        // An index of 0 or below gives VV; index 2 gives VV_2.
        StringBuilder b = new StringBuilder("VV");

        if (i > 0)
        {
            b.append('_');
            b.append(i);
        }

        return b.toString();
    }


    // Parent
    @Override
    public String getLocalizedName(Locale loc)
    {
        if (cachedLabel == null)
        {
            ResourceBundle resources = ResourceBundle.getBundle("AT", loc);
            StringBuilder builder = new StringBuilder();

            try
            {
                builder.append(resources.getString("TYPE.VV"));
                builder.append('-');
                builder.append(getBaseName());
                builder.append('-');

                int w = (int)width;
                builder.append(w);

                if (width != w)
                {
                    builder.append('.');
                    int decimal = (int)(width * 10) - (10*w);
                    builder.append(decimal);
                }

                builder.append('/');
                builder.append((int)height);
                builder.append('-');
                builder.append(resources.getString("MATERIAL." +
                                      System180.getProductCode(appearanceCode)));

                if (suffix != null)
                {
                    builder.append('-');
                    builder.append(resources.getString("SUFFIX." + suffix));
                }
            }
            catch (MissingResourceException e)
            {
            }

            // A missing bundle key stops the appending early, and the partial text is cached
            // anyway.
            cachedLabel = builder.toString();
        }

        return cachedLabel;
    }


    // Parent
    @Override
    public String getPrefix()
    {
        // Unlike the label, the key carries no suffix.
        if (key == null)
        {
            StringBuilder b = new StringBuilder("VV");

            b.append(padToFourDigits(width));
            b.append(padToFourDigits(height));

            padUnderscores(b, 14);

            b.append(System180.getProductCode(appearanceCode));
            key = b.toString();
        }

        return key;
    }

    @Override
    protected HashMap getStateMap()
    {
        return super.getStateMap();
    }

    @Override
    protected void restoreState(HashMap map, int count)
    {
        // Raises the count to at least minCount, so a stored 0 is restored as 1.
        super.restoreState(map, Math.max(count, minCount));
    }
}
