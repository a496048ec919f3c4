/*
 * Models a three-section part with width, height and depth; the depth given at construction also
 * fixes isDeep. refreshAllGeometries loads sections 0 and 1 whole and fills section 2 with
 * translated copies of one base geometry, stacked along the height. It then reapplies appearances:
 * section 0 from the appearance code, the other two from a shared secondary appearance.
 * applyCoordinateList shifts vertices for height and for width plus depth. The label and key
 * builders cache their text in fields.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Geometry;
import org.jogamp.vecmath.Point3f;

public class VK extends Component2 implements Externalizable
{
    /** @serial */
    private static final long serialVersionUID = 0L;

    protected int sectionCount = 3;
    boolean isDeep = false;

    // Constructors
    public VK()
    {
    }

    public VK(float w, float h, float d, int apc)
    {
        locked = true;

        width = w;
        height = h;
        depth = d;

        appearanceCode = apc;

        // This is set only here, from the constructor depth. It is true when depth is at least
        // S2.duplexDepth.
        isDeep = !(depth < S2.duplexDepth);

        initGroups(sectionCount);
        refreshAllGeometries();
    }


    @Override
    public void resetAppearance()
    {
        // Only section 0 depends on appearanceCode; sections 1 and 2 always get the secondary
        // appearance.
        shapes[0].setAppearance(AppearanceFactory.getAppearance(getNameWithIndex(0), appearanceCode));

        shapes[1].setAppearance(AppearanceFactory.secondaryAppearance);
        shapes[2].setAppearance(AppearanceFactory.secondaryAppearance);
    }

    @Override
    public void refreshAllGeometries()
    {
        shapes[0].setGeometry(AppearanceFactory.getGeometry(getNameWithIndex(0), 7, this));
        shapes[1].setGeometry(AppearanceFactory.getGeometry(getNameWithIndex(1), 7, this));

        // Old copies are cleared first, otherwise each refresh would add another stack on top.
        shapes[2].removeAllGeometries();
        Geometry base = AppearanceFactory.getGeometry(getNameWithIndex(2), 1, this);

        // One copy of the section 2 geometry every 30 units along the height
        float ypos = -(height/2 - 90);

        while(!(ypos > (height/2 - 90)))
        {
            // Each pass translates a fresh clone rather than base itself.
            Geometry geom = (Geometry)base.cloneNodeComponent(false);
            translateGeometry(geom, 0, ypos, 0);
            shapes[2].addGeometry(geom);

            ypos += 30;
        }

        resetAppearance();
    }


    // C overrides
    @Override
    public void setAppearance(int code, int flags, CompoundEdit edit)
    {
        // The change is blocked when bit 1 of flags is set, unless bit 2 of flags and bit 2 or 4
        // of code are also set.
        if ((flags & 1) != 1 || ((flags & 2) != 0 && (code & 6) != 0))
        {
            super.setAppearance(code, flags, edit);
        }
    }

    @Override
    public void applyCoordinateList(ArrayList list, int flags)
    {
        float yshift = (height - 180) / 2;
        // z moves in three bands whatever the flags. With width 450 and depth 690, zshift is 430:
        // points above 0 gain 430, points below -75 lose 430, and points from -75 to 0 gain 20,
        // from -(690 - 450 - 280) / 2.
        float zshift = (width + depth - 180 - 100) / 2;

        for (int i = 0; i < list.size(); i++)
        {
            Point3f pos = (Point3f)list.get(i);

            if ((flags & 2) != 0)
            {
                // Height is applied only when bit 2 of flags is set; a y of exactly 0 moves down.
                pos.y += (pos.y > 0 ? yshift : -yshift);
            }

            if (pos.z > 0)
            {
                pos.z += zshift;
            }
            else if (pos.z < -75)
            {
                pos.z += -zshift;
            }
            else
            {
                pos.z += -(depth - width - 180 - 100) / 2;
            }
        }
    }

    @Override
    public String getBaseName()
    {
        return "SVK";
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
                builder.append(resources.getString("TYPE.VK"));
                builder.append('-');
                builder.append(getBaseName());

                builder.append('-');
                // Width, depth and height appear as whole numbers; any fraction is cut off.
                builder.append((int)width);
                builder.append('/');
                builder.append((int)depth);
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

    @Override
    public String getPrefix()
    {
        if (key == null)
        {
            StringBuilder b = new StringBuilder("VK");

            // Width, depth and height are each padded to four digits, with no underscore fill
            // before the product code.
            b.append(padToFourDigits(width));
            b.append(padToFourDigits(depth));
            b.append(padToFourDigits(height));

            b.append(System180.getProductCode(appearanceCode));

            if (suffix != null)
            {
                b.append(suffix);
            }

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
