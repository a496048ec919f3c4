package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.Point3f;

/**
 * Visualization of a TAD socket unit.
 */

public class XKTA extends Component2 implements Externalizable
{

    private static final long serialVersionUID = 0l;

    /**
     * Passed to buildGraph and restoreState. The methods below address shapes[0] and shapes[1].
     */
    protected int variant = 2;


    /**
     * Default constructor, instantiation only.
     */
    public XKTA ()
    {
        // empty
    }


    /**
     * Instantiate and initialize corpus and board.
     * 
     * @param width         width
     * @param depth         depth
     * @param appearanceCode appearance code
     */
    public XKTA (float width, float depth, int appearanceCode)
    {
        this.width = width;
        this.depth = depth;
        this.appearanceCode = appearanceCode;
        // buildGraph must run first, because reapplyAppearance and refreshAppearance index into
        // shapes.
        this.buildGraph (this.variant);
        this.reapplyAppearance();
        this.refreshAppearance();
    }


    /**
     * Apply appearance code to the corpus and the fixed appearance to the second shape.
     */
    public void refreshAppearance()
    {
        Appearance ap = Appearances.getAppearance ("B", this.appearanceCode);
        this.shapes[0].setAppearance (ap);
        this.shapes[1].setAppearance (Appearances.innerAppearance);
    }


    /**
     * Do not override appearance and board material.
     * 
     * @param inheritedAC appearance code
     * @param setting flag
     * @param undo container
     * @see #refreshAppearance()
     */
    public void setAppearance (int inheritedAC, int setting, CompoundEdit undo)
    {
        // Ignored when bit 1 of setting is set and either bit 2 is clear or inheritedAC has none
        // of bits 2, 4 and 8. Example: setting 3 with inheritedAC 1 returns here, while setting 3
        // with inheritedAC 2 is passed on.
        if ((setting & 1) == 1
                && ((setting & 2) == 0 || (inheritedAC & 14) == 0))
        {
            return;
        }
        super.setAppearance (inheritedAC, setting, undo);
    }


    /**
     * Apply corpus offsets.
     */
    public void onList (ArrayList list, int setting)
    {
        // Half the width beyond 270 is added on each side of z. Width 450 gives 90: points with z
        // > 0 move by +90 and the rest by -90, including points at exactly z = 0. Width 270 leaves
        // the points unchanged. Widths below 270 pull the points inward.
        float offset = (this.width - 270f) * 0.5f;
        for (int i = 0; i < list.size(); ++i)
        {
            Point3f p = (Point3f) list.get (i);
            if (offset != 0f)
                p.z += (p.z > 0f ? offset : -offset);
        }
    }


    /**
     * Build/clone or recall geometry from BranchLib.
     */
    public void reapplyAppearance()
    {
        this.shapes[0].setGeometry (Appearances.getGeometry ("XKT", 3, this));
        this.shapes[1].setGeometry (Appearances.getGeometry ("XKT_1", 3, this));
    }


    /**
     * Resize cuboid (events, etc).
     * 
     * @param width width
     * @param height height
     * @param depth depth
     */
    public void resize (float width, float height, float depth)
    {
        // The size is fixed by the constructor, so every resize request is dropped.
        return; // ignore resize events
    }


    /**
     * Format user-visible component name.
     */
    public String getLocalizedName (Locale locale)
    {
        // The label is built once and cached, so the locale of the first call decides the text.
        if (this.cachedLabel == null)
        {
            ResourceBundle strings = ResourceBundle.getBundle ("AT", locale);
            StringBuffer name = new StringBuffer();
            try
            {
                name.append (strings.getString ("TYPE.XKTA"));
                name.append ("-TAD-");

                // Only one decimal digit is kept, truncated. Width 450.5 prints as "450.5": (int)
                // 4505 - 4500 = 5.
                int intpart = (int) this.width;
                name.append (intpart);

                if (this.width != intpart)
                {
                    name.append ('.');
                    name.append ((int) (this.width * 10) - intpart * 10);
                }

                name.append ('/');
                intpart = (int) this.depth;
                name.append (intpart);
                if (this.depth != intpart)
                {
                    name.append ('.');
                    name.append (Math.abs ((int) (this.depth * 10) - intpart * 10));
                }

                name.append ('-');
                name.append (strings.getString ("MATERIAL." + System180.getMaterialCode (this.appearanceCode)));
            }
            catch (MissingResourceException e)
            {
            } // ignore
            // If a resource key is missing, the text built up to that point becomes the cached
            // label.
            this.cachedLabel = name.toString();
        }
        return this.cachedLabel;
    }


    /**
     * Generate pseudo Mat.No.
     */
    public String getKey()
    {
        if (this.cachedId == null)
        {
            // Key layout: "XKTA", then four digits each for width and depth, then padBuffer to 14
            // before the material code.
            StringBuffer buf = new StringBuffer ("XKTA");
            buf.append (formatFourDigits (this.width));
            buf.append (formatFourDigits (this.depth));
            padBuffer (buf, 14);
            buf.append (System180.getMaterialCode (this.appearanceCode));
            this.cachedId = buf.toString();
        }
        return this.cachedId;
    }


    /**
     * State injector core.
     */
    protected void restoreState (HashMap parts, int variant)
    {
        // The field value is used instead of the argument, so restoring builds the same shape
        // count as the constructor.
        super.restoreState (parts, this.variant);
    }

}
