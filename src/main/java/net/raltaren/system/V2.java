/*
 * Models a two-section part sized by width, height and depth. The constructor sets the dimensions,
 * builds the groups and then refreshes the geometry. applyCoordinateList pushes vertices outward
 * by half of how far height and width exceed 270. Static and overridden checks limit width, height
 * and depth. resize applies size deltas, and two text builders produce a localized label and a
 * fixed-format key, both cached in fields that resize clears.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.Point3f;

public class V2 extends Component2 implements Externalizable
{
    /** @serial */
    private static final long serialVersionUID = 0L;

    /**
     * Section count used by initGroups in the constructor and passed to super.restoreState in
     * restoreState.
     */
    protected int sectionCount = 2;

    
    // Constructors
    public V2()
    {
    }

    public V2(float w, float h, int apc)
    {
        this.locked = true;

        width = w;
        height = h;
        appearanceCode = apc;

        initGroups(sectionCount);

        refreshAllGeometries();
    }

    
    // Component2 overrides for appearance
    @Override
    public void setAppearance(int code, int flags, CompoundEdit edit)
    {
        // The change is passed on unless bit 1 of flags is set; then it goes through only if bit 2
        // of flags is set and code has bit 2 or 4 set. For example, flags 3 with code 4 is
        // accepted, while flags 1 with any code is dropped.
        if ((flags & 1) != 1 || ((flags & 2) != 0 && (code & 6) != 0))
        {
            super.setAppearance(code, flags, edit);
        }
    }


    // Component2 overrides for geometry
    @Override
    public int getGeometryFlags(int sectionIdx)
    {
        // Every section reports 6, the same two bits (2 and 4) that applyCoordinateList tests.
        return 6;
    }


    @Override
    public void applyCoordinateList(ArrayList list, int flags)
    {
        // Vertices move away from the centre by half the excess over 270: with width 450,
        // widthShift is 90, so z 40 becomes 130 and z -40 becomes -130.
        float heightShift = (height - 270) / 2;
        float widthShift = (width - 270) / 2;

        for (int i = 0; i < list.size(); i++)
        {
            Point3f pos = (Point3f)list.get(i);

            if ((flags & 2) != 0)
            {
                // A coordinate of exactly 0 counts as negative and takes the negative shift.
                pos.y += (pos.y > 0 ? heightShift : -heightShift);
            }

            if ((flags & 4) != 0)
            {
                pos.z += (pos.z > 0 ? widthShift : -widthShift);
            }
        }
    }

    public static boolean isValidWidth(float w, int param)
    {
        // The first of bits 0x10, 0x100 and 0x1000 set in param picks the inclusive range; with
        // none set, every width is rejected.
        if ((param & 0x10) != 0)
        {
            return !(w < 270 || w > 1170);
        }
        else if ((param & 0x100) != 0)
        {
            return !(w < 270 || w > 1170);
        }
        else if ((param & 0x1000) != 0)
        {
            return !(w < 270 || w > 6000);
        }

        return false;
    }

    @Override
    public boolean canResize(float size, int param)
    {
        System.out.println(this + ".canH(" + size + ", " + param + ")");

        if ((param & 0x10) != 0)
        {
            // Bit 0x10 allows only five exact sizes, compared with float equality, so 360.5 fails;
            // the other bits allow inclusive ranges.
            return(size == 270 | size == 360
                             | size == 450
                             | size == 540
                             | size == 720);
        }
        else if ((param & 0x100) != 0)
        {
            return !(size < 270 || size > 1080);
        }
        else if ((param & 0x1000) != 0)
        {
            return !(size < 270 || size > 6000);
        }

        return false;
    }


    @Override
    public boolean canMove(float size, int param)
    {
        return isValidDepth(size, param);
    }

    public static boolean isValidDepth(float d, int param)
    {
        // param is not read; only depths 690 and 870 pass.
        return(d == 690 | d == 870);
    }

    @Override
    public void resize(float dx, float dy, float dz, CompoundEdit edit)
    {
        if (dx != 0 || dy != 0 || dz != 0)
        {
            width += dx;
            height += dy;
            depth += dz;

            // Clearing both caches makes getPrefix and getLocalizedName rebuild their text from
            // the new size.
            key = null;
            cachedLabel = null;

            // Half of each delta is passed, with the depth delta first and the width delta last.
            translate(dz / 2, dy / 2, dx / 2, null);

            refreshAllGeometries();
        }
    }



    @Override
    public String getLocalizedName(Locale loc)
    {
        if (cachedLabel == null)
        {
            ResourceBundle resources = ResourceBundle.getBundle("AT", loc);
            StringBuilder builder = new StringBuilder();

            try
            {
                builder.append(resources.getString("TYPE.V2"));
                builder.append('-');
                builder.append("STW");
                builder.append('-');

                int w = (int)width;
                builder.append(w);

                if (width != w)
                {
                    builder.append('.');
                    // One decimal digit is kept by truncation: width 452.25 gives 4522 - 4520 = 2,
                    // so the text reads 452.2.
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

            // A missing bundle key stops the appending at that point, and the partial text is
            // still cached.
            cachedLabel = builder.toString();
        }

        return cachedLabel;
    }

    @Override
    public String getPrefix()
    {
        if (key == null)
        {
            StringBuilder b = new StringBuilder("V2");

            int w = (int) width;
            b.append(padToFourDigits(w));

            if (width != w)
            {
                b.append('.');
                int decimal = (int)(width * 10) - (10*w);
                b.append(decimal);
            }

            b.append(padToFourDigits(height));

            padUnderscores(b, 14);

            b.append(System180.getProductCode(appearanceCode));

            if (suffix != null)
            {
                b.append(suffix);
            }

            // Built once and kept until resize clears key.
            key = b.toString();
        }

        return key;
    }



    @Override
    protected void restoreState(HashMap rootMap, int version)
    {
        super.restoreState(rootMap, sectionCount);
    }
}
