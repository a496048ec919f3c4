/*
 * Models a ZK cabinet whose appearance depends on its type name and on whether option PB0301 is
 * attached. Only PB0301 is ever stored by addOption; addOption and removeOption update the links
 * list, call refreshAppearance, then clear cachedId and cachedLabel so that getKey and
 * getLocalizedName rebuild from the new option set on their next call. checkSupportedSize, also
 * reachable through canAccept, decides which dimensions are allowed according to flag bits in
 * setting.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Cabinet of type ZK (GIS).
 */

public class ZK extends Component2 implements Externalizable
{

    private static final long serialVersionUID = 0l;


    /**
     * Default constructor, instantiation only.
     */
    public ZK()
    {
        // empty
    }


    /**
     * Instantiate and initialize corpus.
     * @param width         width
     * @param height        height
     * @param depth         depth
     * @param rotation      rotation
     * @param position      position
     * @param ac            appearance
     */
    public ZK (float width, float height, float depth, AxisAngle4f rotation, Vector3f position, int ac)
    {
        super (width, height, depth, rotation, position, ac);
    }


    /**
     * Add option; only PB0301 is accepted.
     *
     * @param m option
     * @param e container
     */
    public void addOption (Option m, CompoundEdit e)
    {
        String key = m.getCode();
        // Any other option code is ignored outright and is not passed to the superclass.
        if (key.equals ("PB0301"))
        {
            if (this.links == null)
                this.links = new ArrayList();
            if (!this.links.contains (m))
            {
                // The option is added before refreshAppearance runs, because refreshAppearance
                // reads links to choose the appearance code.
                this.links.add (m);
                this.refreshAppearance();
                this.cachedId=null;
                this.cachedLabel=null;
                super.addOption (m, e);
            }
        }
    }


    /**
     * Remove option PB0301.
     * @param m option
     * @param e container
     */
    public void removeOption (Option m, CompoundEdit e)
    {
        String key = m.getCode();
        // super.removeOption runs whenever the code is PB0301 and links exists, even if no stored
        // entry equals m.
        if (key.equals ("PB0301") && this.links != null)
        {
            for (int i = 0; i < this.links.size(); i++)
            {
                Option o = (Option) links.get (i);
                if (o.equals (m))
                {
                    this.links.remove (o);
                    this.refreshAppearance();
                    this.cachedId=null;
                    this.cachedLabel=null;
                }
            }
            super.removeOption (m, e);
        }
    }


    // Apply appearance code, or the alternative appearance if option PB0301 is set.
    public void refreshAppearance()
    {
        // appearanceCode itself is never overwritten here, so removing PB0301 restores the stored
        // code on the next refresh.
        int ac = this.appearanceCode;
        if (this.links != null)
            for (int i = 0; i < this.links.size(); i++)
            {
                String key = ((Option) links.get (i)).getCode();
                if (key.equals ("PB0301"))
                    ac = 2577; // Materialise alternative appearance.
            }

        Appearance ap = Appearances.getAppearance (this.getTypeName(), ac);
        this.shapes[0].setAppearance (ap);
    }


    public void setAppearance (int inheritedAC, int setting, CompoundEdit undo)
    {
        // Returns without change when bit 1 of setting is set and either bit 4 is clear or bit 1
        // of inheritedAC is clear. For example, setting 5 with inheritedAC 3 reaches super, while
        // setting 1 returns at once.
        if ((setting & 1) == 1
                && ((setting & 4) == 0 || (inheritedAC & 1) == 0))
        {
            return;
        }
        super.setAppearance (inheritedAC, setting, undo);
    }


    // Move down by the height less 30.
    public void shiftDown (String key, CompoundEdit e)
    {
        this.translate (0f, this.height - 30f, 0f, e);

    }


    // Resize, then re-centre on the new dimensions.
    public void resize (float width, float height, float depth)
    {
        super.resize (width, height, depth);
        // Runs after super.resize and uses the new arguments: x moves by -depth/2, y by height and
        // z by -width/2.
        this.translate (-depth / 2, height, -width / 2, null);

    }


    // Widen the points along z by the width beyond 180.
    public void onPoints (Point3f[] plist, int setting)
    {
        // For width 270 the offset is 45, so z 10 becomes 55 and z -10 becomes -55; a z of exactly
        // 0 counts as negative and becomes -45.
        float offset = (this.width - 180) / 2;
        for (int i = 0; i < plist.length; i++)
            plist[i].z += (plist[i].z > 0 ? offset : -offset);
    }


    public boolean canAccept (float dimension, int setting)
    {
        return checkSupportedSize (dimension, setting);
    }


    /**
     * Check whether a dimension is supported.
     *
     * @param dimension incoming
     * @param setting flags selecting the dimension checked
     */
    public static boolean checkSupportedSize (float dimension, int setting)
    {
        // Anything below 430 is rejected before any flag is looked at.
        if (dimension < 430f)
            return false;

        // The flags are checked in order 0x10, 0x100, 0x1000, and the first one set decides. With
        // setting 0x110, 610 is rejected because the 0x10 list wins, even though 610 is a multiple
        // of 10.
        if ((setting & 0x10) != 0)
        {
            if (dimension == 430f | dimension == 600f | dimension == 690f | dimension == 780f | dimension == 870f)
                return true;
            return false;
        }
        else if ((setting & 0x100) != 0)
        {
            // Under 0x100, 440 passes and 435 fails since 435 % 10 is 5.
            if (dimension % 10f == 0f)
                return true;
            return false;
        }
        else if ((setting & 0x1000) != 0)
            return true;

        return false;
    }


    /**
     * Return a name to identify the graphical model.
     * @return e.g. "ZK270"
     */
    public String getTypeName()
    {
        // getKey uses the same comparison, writing the real depth below the limit and 270
        // otherwise.
        return this.depth < Cabinet2.heightLimit ? "ZK430" : "ZK270";
    }


    /**
     * Format user-visible component name.
     */
    public String getLocalizedName (Locale locale)
    {
        if (this.cachedLabel == null)
        {
            ResourceBundle strings = ResourceBundle.getBundle ("AT", locale);
            StringBuffer buffer = new StringBuffer();
            // A missing resource key stops the appending, and the partial text is still cached as
            // the label.
            try
            {
                buffer.append (strings.getString ("TYPE.ZK"));
                buffer.append ('-');
                buffer.append ("GIS");
                buffer.append ('-');
                buffer.append ((int) this.width);
                buffer.append ('-');
                buffer.append ("T:");
                // Depths below 600 are printed as an integer; any larger depth prints the fixed
                // list of depths instead.
                buffer.append (this.depth < 600f ? (int) this.depth : "600/690/780/870");
                buffer.append ('-');
                buffer.append (System180.getMaterialCode (this.appearanceCode));

                if (this.links != null)
                    for (int i = 0; i < this.links.size(); i++)
                    {
                        String key = ((Option) links.get (i)).getCode();
                        // Every stored option is named, which in practice means only PB0301.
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


    public String getKey()
    {
        if (this.cachedId == null)
        {
            StringBuffer buf = new StringBuffer ("ZK");
            buf.append (this.formatFourDigits (this.width));
            // The key is "ZK", the formatted width, the formatted depth or 270, four underscores,
            // the material code, the suffix if set, then "|" plus each option code.
            buf.append (this.formatFourDigits (this.depth < Cabinet2.heightLimit ? this.depth : 270f));
            buf.append ("____");
            buf.append (System180.getMaterialCode (this.appearanceCode));

            if (this.suffix != null)
                buf.append (suffix);

            // Append option codes.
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

}
