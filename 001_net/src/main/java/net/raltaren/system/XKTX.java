package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

/**
 * Individual segment of the socket strip.
 */

public class XKTX extends Component2 implements Externalizable
{

    private static final long serialVersionUID = 0l;

    /**
     * Two shapes are addressed: the segment body and its sockets.
     */
    protected int variant = 2;


    /**
     * Default constructor, instantiation only.
     */
    public XKTX ()
    {
        // empty
    }


    /**
     * Instantiate and initialize corpus and board.
     * 
     * @param width         width
     * @param depth         depth
     */
    public XKTX (float width, float depth)
    {
        this.width = width;
        this.depth = depth;
        // Fixed material. setAppearance cannot change the shown shapes, because refreshAppearance
        // ignores the code.
        this.appearanceCode = 3329;
        this.buildGraph (this.variant);
        this.reapplyAppearance();
        this.refreshAppearance();
    }


    /**
     * Apply the fixed segment and socket appearances.
     */
    public void refreshAppearance()
    {
        this.shapes[0].setAppearance (Appearances.segmentAppearance);
        this.shapes[1].setAppearance (Appearances.socketAppearance);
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
        if ((setting & 1) == 1
                && ((setting & 2) == 0 || (inheritedAC & 14) == 0))
        {
            return;
        }
        super.setAppearance (inheritedAC, setting, undo);
    }


    /**
     * Build/clone or recall geometry from BranchLib.
     */
    public void reapplyAppearance()
    {
        // Only widths 220 and 263, the ones XKTW creates, get geometry. For any other width the
        // shapes keep no geometry from this method.
        if (this.width == 220f)
        {
            this.shapes[0].setGeometry (Appearances.getGeometry ("XKTX3", 0, this));
            this.shapes[1].setGeometry (Appearances.getGeometry ("XKTX3_1", 0, this));
        }
        else if (this.width == 263f)
        {
            this.shapes[0].setGeometry (Appearances.getGeometry ("XKTX4", 0, this));
            this.shapes[1].setGeometry (Appearances.getGeometry ("XKTX4_1", 0, this));
        }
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
                name.append (strings.getString ("TYPE.XKTX"));
                name.append (" Start,");

                // 220 and 263 are the only widths that add a socket count to the label.
                if (this.width == 220f)
                    name.append (" 3x Schuko");
                if (this.width == 263f)
                    name.append (" 4x Schuko");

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
            // No padBuffer here. For widths other than 220 and 263, the material code follows the
            // width digits directly.
            StringBuffer buf = new StringBuffer ("XKTX");
            buf.append (formatFourDigits (this.width));

            if (this.width == 220f)
                buf.append ("_00111");
            if (this.width == 263f)
                buf.append ("_01111");
            buf.append (System180.getMaterialCode (this.appearanceCode));
            this.cachedId = buf.toString();
        }
        return this.cachedId;
    }


    /**
     * The field value is used instead of the argument, so the restored graph matches the
     * constructed one.
     */
    protected void restoreState (HashMap parts, int variant)
    {
        super.restoreState (parts, this.variant);
    }
}
