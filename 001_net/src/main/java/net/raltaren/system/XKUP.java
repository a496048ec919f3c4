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
 * Visualization of an XKUP component.
 */

public class XKUP extends Component2 implements Externalizable
{

    private static final long serialVersionUID = 0l;

    /**
     * One shape: only shapes[0] is used.
     */
    protected int variant = 1;

    /**
     * Widths above this value switch to the XKU_720 model and to point widening.
     */
    protected int limit = 810;


    /**
     * Default constructor, instantiation only.
     */
    public XKUP ()
    {
        // empty
    }


    /**
     * Instantiate and initialize corpus and board.
     * 
     * @param width         width
     */
    public XKUP (float width)
    {
        this.width = width;
        this.appearanceCode = 2561;
        this.buildGraph (this.variant);
        this.reapplyAppearance();
        this.refreshAppearance();
    }


    /**
     * Apply appearance code, or the alternative appearance if option PB0301 is set.
     */
    public void refreshAppearance()
    {
        // Any code other than 2577 is stored as 2561, and 2577 is stored as 2560. The appearance
        // lookup uses 2577 when the option is set, and the stored code otherwise.
        int ac = this.appearanceCode;
        if (this.links != null)
            for (int i = 0; i < this.links.size(); i++)
            {
                String key = ((Option) links.get (i)).getCode();
                if (key.equals ("PB0301"))
                    ac = 2577; // Materialise alternative appearance color.
            }
        this.appearanceCode = (ac == 2577 ? 2560 : 2561);
        Appearance ap = Appearances.getAppearance (this.getTypeName(), ac == 2577 ? ac : this.appearanceCode);
        this.shapes[0].setAppearance (ap);
    }


    /**
     * Ignore appearance changes.
     * 
     * @param inheritedAC appearance code
     * @param setting flag
     * @param undo container
     * @see #refreshAppearance()
     */
    public void setAppearance (int inheritedAC, int setting, CompoundEdit undo)
    {
    }


    /**
     * Widen the model beyond the limit width.
     * 
     * @param plist points
     * @param setting flag
     */
    public void onList (ArrayList plist, int setting)
    {
        // The offset is measured from 990, so widths between 810 and 990 give a negative offset.
        // Example: 900 gives -45 and pulls the points inward. Points at x = 0 stay in place, and
        // widths up to 810 are untouched.
        if (this.width > this.limit)
        {
            float offset = (this.width - 990) / 2;
            for (int i = 0; i < plist.size(); i++)
            {
                Point3f p = (Point3f) plist.get (i);
                if (p.x < 0f)
                    p.x -= offset;
                if (p.x > 0f)
                    p.x += offset;
            }
        }
    }


    public String getTypeName()
    {
        if (this.width > this.limit)
            return "XKU_720";
        return "XKU_540";
    }


    /**
     * Build/clone or recall geometry from BranchLib.
     */
    public void reapplyAppearance()
    {
        this.shapes[0].setGeometry (Appearances.getGeometry (getTypeName(), 1, this));
    }


    /**
     * Add option.
     * 
     * @param m option
     * @param e container
     */
    public void addOption (Option m, CompoundEdit e)
    {
        // Duplicates are detected with equals and ignored. The appearance is refreshed and the
        // caches cleared before the superclass is told.
        if (this.links == null)
            this.links = new ArrayList();
        if (!this.links.contains (m))
        {
            this.links.add (m);
            this.refreshAppearance();
            this.cachedId = null;
            this.cachedLabel = null;
            super.addOption (m, e);
        }
    }


    /**
     * Remove option.
     * 
     * @param m option
     * @param e container
     */
    public void removeOption (Option m, CompoundEdit e)
    {
        m.getCode();
        if (this.links != null)
        {
            // The superclass is notified whenever the list exists, even if no option matched.
            for (int i = 0; i < this.links.size(); i++)
            {
                Option o = (Option) links.get (i);
                if (o.equals (m))
                {
                    this.links.remove (o);
                    this.refreshAppearance();
                    this.cachedId = null;
                    this.cachedLabel = null;
                }
            }
            super.removeOption (m, e);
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
            StringBuffer buffer = new StringBuffer();
            try
            {
                ResourceBundle strings = ResourceBundle.getBundle ("AT", locale);
                buffer.append (strings.getString ("TYPE.XKUP"));

                // Only SM0000 is named after the type, and only PB0301 at the end. Other option
                // codes do not appear in the label.
                if (this.links != null)
                    for (int i = 0; i < this.links.size(); i++)
                    {
                        String key = ((Option) links.get (i)).getCode();
                        if (key.equals ("SM0000"))
                            buffer.append (" " + strings.getString ("OPTION." + key));
                    }
                buffer.append ('-');

                buffer.append ("UPTK");
                buffer.append ('-');
                // Whole widths print without ".0". Fractional widths print through float
                // formatting, e.g. 450.5.
                int intpart = (int) this.width;
                if (width != intpart)
                    buffer.append (width);
                else
                    buffer.append (intpart);

                buffer.append ('-');
                buffer.append (strings.getString ("MATERIAL." + System180.getMaterialCode (this.appearanceCode)));

                if (this.links != null)
                    for (int i = 0; i < this.links.size(); i++)
                    {
                        String key = ((Option) links.get (i)).getCode();
                        if (key.equals ("PB0301"))
                            buffer.append (" " + strings.getString ("OPTION." + key));
                    }
            }
            catch (MissingResourceException e)
            {
            } // ignore
            this.cachedLabel = buffer.toString();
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
            // Option codes follow in list order, so the same options added in a different order
            // give a different key.
            StringBuffer buf = new StringBuffer ("XKUP__");
            buf.append (formatFourDigits (this.width));
            padBuffer (buf, 14);
            buf.append (System180.getMaterialCode (this.appearanceCode));
            if (this.links != null)
                for (int i = 0; i < this.links.size(); i++)
                {
                    String key = ((Option) links.get (i)).getCode();
                    buf.append ("|" + key);
                }
            this.cachedId = buf.toString();
        }
        return this.cachedId;
    }


    /**
     * State injector core.
     */
    protected void restoreState (HashMap parts, int variant)
    {
        // The field value is used instead of the argument, so the restored graph matches the
        // constructed one.
        super.restoreState (parts, this.variant);
    }

}
