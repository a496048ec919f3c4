package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Vector3f;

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
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.rotation = rotation;
        this.translation = position;

        // The graph must exist before the transform is applied to transformGroup and before the shapes
        // are filled. A null rotation or position leaves that part of the transform unset.
        this.initGroups (this.variant);

        if (rotation != null)
            this.transform.setRotation (rotation);
        if (position != null)
            this.transform.setTranslation (position);
        this.transformGroup.setTransform (this.transform);

        this.refreshAllGeometries();
    }


    /**
     * Apply appearance code, the fixed inner appearance and the frame appearance.
     */
    public void resetAppearance()
    {
        Appearance ap = AppearanceFactory.getAppearance (this.getClassName(), this.appearanceCode);
        this.shapes[0].setAppearance (ap);

        ap = AppearanceFactory.secondaryAppearance;
        this.shapes[1].setAppearance (ap);

        // Shapes 2 and 3 switch between 2561 and 2577 on PB0301, regardless of appearanceCode.
        int code = 2561;
        if (this.options != null)
            for (int i = 0; i < this.options.size(); i++)
            {
                String optionId = (options.get (i)).getId();
                if (optionId.equals ("PB0301"))
                    code = 2577; // Materialise alternative appearance.
            }
        ap = AppearanceFactory.getAppearance (this.getClassName(), code);
        this.shapes[2].setAppearance (ap);
        this.shapes[3].setAppearance (ap);
    }


    /**
     * Ignore appearance changes.
     * 
     * @param ac appearance code
     * @param flag flag
     * @param undo container
     * @see #resetAppearance()
     */
    public void setAppearance (int ac, int flag, CompoundEdit undo)
    {
    }


    /**
     * Build/clone or recall geometry from BranchLib.
     */
    public void refreshAllGeometries()
    {
        this.shapes[0].setGeometry (AppearanceFactory.getGeometry ("K21-12_01", -1, this));
        this.shapes[1].setGeometry (AppearanceFactory.getGeometry ("K21-12_02", -1, this));
        this.shapes[2].setGeometry (AppearanceFactory.getGeometry ("K21-12_03", -1, this));
        this.shapes[3].setGeometry (AppearanceFactory.getGeometry ("K21-12_04", -1, this));
        this.resetAppearance();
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
        String optionId = option.getId();
        if (optionId.equals ("PB0301"))
        {
            if (this.options == null)
                this.options = new ArrayList();
            if (!this.options.contains (option))
            {
                this.options.add (option);
                this.resetAppearance();
                this.key=null;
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
        String optionId = option.getId();
        if (optionId.equals ("PB0301") && this.options != null)
        {
            for (int i = 0; i < this.options.size(); i++)
            {
                Option o = options.get (i);
                if (o.equals (option))
                {
                    this.options.remove (o);
                    this.resetAppearance();
                    this.key=null;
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
     * @param undo container
     */
    public void resize (float width, float height, float depth, CompoundEdit undo)
    {
        return; // ignore resize events
    }
    
    

    /**
     * Generate pseudo Mat.No.
     */
    public String getPrefix()
    {
        if (this.key == null)
        {
            // The key has no material and no option codes, so PB0301 does not change it.
            StringBuffer buf = new StringBuffer ("XN");
            buf.append (padToFourDigits (this.width));
            buf.append (padToFourDigits (this.height));
            buf.append (padToFourDigits (this.depth));
            buf.append ("__");
            this.key = buf.toString();
        }
        return this.key;
    }
    

    /**
     * State injector core.
     */
    protected void restoreState (HashMap map, int variant)
    {
        super.restoreState (map, this.variant);
    }
}
