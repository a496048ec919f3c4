package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;
import javax.vecmath.Point3f;

/**
 * Visualization of a socket strip.
 */

public class XKTW extends Component2 implements Externalizable
{

    private static final long serialVersionUID = 0l;

    /**
     * Constant component code.
     */
    static final String code = "GS";


    /**
     * Default constructor, instantiation only.
     */
    public XKTW()
    {
        // empty
    }


    /**
     * Instantiate and initialize corpus and board.
     * 
     * @param width         width
     * @param depth         depth
     */
    public XKTW (float width, float depth)
    {
        this.width = width;
        this.depth = depth;
        // The material is fixed. The label and key read it through getMaterialCode.
        this.appearanceCode = 2561;
        // The graph must exist before geometry and appearance are applied to shapes[0].
        this.buildGraph (this.shapeCount);
        this.reapplyAppearance();
        this.refreshAppearance();
    }


    /**
     * Add the socket segments matching the strip width.
     * 
     * @param undo container
     */
    public void addSegments (CompoundEdit undo)
    {
        // Widths must match exactly. 270 gets one 220 segment, 360 to 540 get one 263 segment, and
        // 630 to 990 get two 263 segments. Any other width gets no segments. The single '|'
        // evaluates every comparison but gives the same result as '||'.
        if (this.width == 270f)
            this.addSegmentPair (220f, 0f, undo);
        else if (width == 360f | width == 450f | width == 540f)
            this.addSegmentPair (263f, 0f, undo);
        else if (width == 630f | width == 720f | width == 810f | width == 900f | width == 990f)
            this.addSegmentPair (263f, 263f, undo);
    }


    /**
     * A width of 0 skips that segment. Both segments sit at y = -150. With (263, 263) the first is
     * centred at z = -131.5 and the second at z = 131.5. With a single segment it sits at z = 0.
     */
    private void addSegmentPair (float seg1, float seg2, CompoundEdit undo)
    {
        if (seg1 != 0f)
        {
            Component2 p = new XKTX (seg1, this.depth);
            p.setPosition (0f, -150f, -seg2 / 2f);
            this.addC (p, undo);
        }

        if (seg2 != 0f)
        {
            Component2 p = new XKTX (seg2, this.depth);
            p.setPosition (0f, -150f, seg1 / 2f);
            this.addC (p, undo);
        }
    }


    /**
     * Map the incoming code.
     * 
     * @param incoming code or null
     * @return the incoming code
     */
    protected String mapString (String incoming)
    {
        // Returns the argument in every case, null included.
        if (incoming != null && incoming.equals ("GS"))
            return "GS";
        return incoming;
    }


    /**
     * Apply the fixed strip appearance.
     */
    public void refreshAppearance()
    {
        this.shapes[0].setAppearance (Appearances.stripAppearance);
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
        // Ignored when bit 1 of setting is set and either bit 4 is clear or inheritedAC is even.
        // Example: setting 5 with inheritedAC 2561 is passed on.
        if ((setting & 1) == 1
                && ((setting & 4) == 0 || (inheritedAC & 1) == 0))
        {
            return;
        }
        super.setAppearance (inheritedAC, setting, undo);
    }


    /**
     * Apply corpus offsets.
     * 
     * @param list points
     * @param setting flag
     */
    public void onList (ArrayList list, int setting)
    {
        // The extra -1 means width 270 still moves points: z > 0 by -1 and the rest by +1. Width
        // 450 gives 89, and width 272 gives 0, which leaves the points unchanged.
        float offset = (this.width - 270) * 0.5f - 1f;
        for (int i = 0; i < list.size(); i++)
        {
            Point3f p = (Point3f) list.get (i);
            if (offset != 0)
                p.z += (p.z > 0 ? offset : -offset);
        }
    }


    /**
     * Build/clone or recall geometry from BranchLib.
     */
    public void reapplyAppearance()
    {
        this.shapes[0].setGeometry (Appearances.getGeometry ("XKTW", 3, this));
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
        return; // ignore resize events
    }


    /**
     * Format user-visible component name.
     */
    public String getLocalizedName (Locale locale)
    {
        if (this.cachedLabel == null)
        {
            ResourceBundle strings = ResourceBundle.getBundle ("AT", locale);
            StringBuffer name = new StringBuffer();
            try
            {
                name.append (strings.getString ("TYPE.XKTW21"));
                name.append (' ');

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

                // The suffix needs a matching "SUFFIX.XKTW_" resource. Without one, the label
                // stops here.
                if (this.suffix != null)
                {
                    name.append (' ');
                    name.append (strings.getString ("SUFFIX.XKTW_" + this.suffix));
                }

                name.append ('-');
                name.append (strings.getString ("MATERIAL." + System180.getMaterialCode (this.appearanceCode)));
            }
            catch (MissingResourceException e)
            {
            } // ignore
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
            // Same layout as the other keys, with the suffix appended as-is after the material
            // code.
            StringBuffer buf = new StringBuffer ("XKTW21");
            buf.append (formatFourDigits (this.width));
            buf.append (formatFourDigits (this.depth));
            padBuffer (buf, 14);
            buf.append (System180.getMaterialCode (this.appearanceCode));
            if (this.suffix != null)
                buf.append (suffix);
            this.cachedId = buf.toString();
        }
        return this.cachedId;
    }
}
