package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.Appearance;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Vector3f;

/**
 * Visualization of a four-part block.
 */

public class XN extends Component2 implements Externalizable
{

    private static final long serialVersionUID = 0l;

    /**
     * Four shapes: shapes[0] to shapes[3] get geometry and appearance.
     */
    protected int variant = 4;


    /**
     * Default constructor, instantiation only.
     */
    public XN()
    {
    }


    /**
     * Instantiate and initialize board.
     * 
     * @param width         width
     * @param height        height
     * @param depth         depth
     * @param rotation      rotation
     * @param position      position
     */
    public XN (float width, float height, float depth, AxisAngle4f rotation, Vector3f position)
    {
        this.highlighted = false;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.rotation = rotation;
        this.position = position;

        // The graph must exist before the transform is applied to outerGroup and before the shapes
        // are filled. A null rotation or position leaves that part of the transform unset.
        this.buildGraph (this.variant);

        if (rotation != null)
            this.transform.setRotation (rotation);
        if (position != null)
            this.transform.setTranslation (position);
        this.outerGroup.setTransform (this.transform);

        this.reapplyAppearance();
        this.refreshAppearance();
    }


    /**
     * Apply appearance code, the fixed inner appearance and the frame appearance.
     */
    public void refreshAppearance()
    {
        Appearance ap = Appearances.getAppearance (this.getTypeName(), this.appearanceCode);
        this.shapes[0].setAppearance (ap);

        ap = Appearances.innerAppearance;
        this.shapes[1].setAppearance (ap);

        // Shapes 2 and 3 switch between 2561 and 2577 on PB0301, regardless of appearanceCode.
        int ac = 2561;
        if (this.links != null)
            for (int i = 0; i < this.links.size(); i++)
            {
                String key = ((Option) links.get (i)).getCode();
                if (key.equals ("PB0301"))
                    ac = 2577; // Materialise alternative appearance.
            }
        ap = Appearances.getAppearance (this.getTypeName(), ac);
        this.shapes[2].setAppearance (ap);
        this.shapes[3].setAppearance (ap);
    }


    /**
     * Ignore appearance changes.
     * 
     * @param ac appearance code
     * @param flag flag
     * @param undo container
     * @see #refreshAppearance()
     */
    public void setAppearance (int ac, int flag, CompoundEdit undo)
    {
    }


    /**
     * Build/clone or recall geometry from BranchLib.
     */
    public void reapplyAppearance()
    {
        this.shapes[0].setGeometry (Appearances.getGeometry ("K21-12_01", -1, this));
        this.shapes[1].setGeometry (Appearances.getGeometry ("K21-12_02", -1, this));
        this.shapes[2].setGeometry (Appearances.getGeometry ("K21-12_03", -1, this));
        this.shapes[3].setGeometry (Appearances.getGeometry ("K21-12_04", -1, this));
    }
    

    /**
     * Add option; only PB0301 is accepted.
     * 
     * @param option option
     * @param undo container
     */
    public void addOption (Option option, CompoundEdit undo)
    {
        // Any other option is ignored silently and the superclass is not told. The option must be
        // non-null.
        String incomingkey = option.getCode();
        if (incomingkey.equals ("PB0301"))
        {
            if (this.links == null)
                this.links = new ArrayList();
            if (!this.links.contains (option))
            {
                this.links.add (option);
                this.refreshAppearance();
                this.cachedId=null;
                this.cachedLabel=null;
                super.addOption (option, undo);
            }
        }
    }


    /**
     * Remove option PB0301.
     * 
     * @param option option
     * @param undo container
     */
    public void removeOption (Option option, CompoundEdit undo)
    {
        // Options other than PB0301 are not removed. The superclass is notified whenever the list
        // exists, even without a match.
        String key = option.getCode();
        if (key.equals ("PB0301") && this.links != null)
        {
            for (int i = 0; i < this.links.size(); i++)
            {
                Option o = (Option) links.get (i);
                if (o.equals (option))
                {
                    this.links.remove (o);
                    this.refreshAppearance();
                    this.cachedId=null;
                    this.cachedLabel=null;
                }
            }
            super.removeOption (option, undo);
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
     * Generate pseudo Mat.No.
     */
    public String getKey()
    {
        if (this.cachedId == null)
        {
            // The key has no material and no option codes, so PB0301 does not change it.
            StringBuffer buf = new StringBuffer ("XN");
            buf.append (this.formatFourDigits (this.width));
            buf.append (this.formatFourDigits (this.height));
            buf.append (this.formatFourDigits (this.depth));
            buf.append ("__");
            this.cachedId = buf.toString();
        }
        return this.cachedId;
    }
    

    /**
     * State injector core.
     */
    protected void restoreState (HashMap parts, int variant)
    {
        super.restoreState (parts, this.variant);
    }
}
