package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;

import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Vector3f;

/**
 * Invisible cuboid without geometry.
 */

public class X_ extends Component2 implements Externalizable
{

    private static final long serialVersionUID = 0l;

    /**
     * No shapes. The appearance and geometry methods are empty, so nothing indexes into shapes.
     */
    protected int variant = 0;


    /**
     * Default constructor, instantiation only.
     */
    public X_()
    {
        // empty
    }


    /**
     * Instantiate and initialize corpus.
     * 
     * @param width         width
     * @param height        height
     * @param depth         depth
     * @param rotation      rotation
     * @param position      position
     */
    public X_ (float width, float height, float depth, AxisAngle4f rotation, Vector3f position)
    {
        this.highlighted = false;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.rotation = rotation;
        this.position = position;
        // outerGroup exists only after buildGraph. A null rotation or position leaves that part of
        // the transform unset.
        this.buildGraph (this.variant);
        if (rotation != null)
            this.transform.setRotation (rotation);
        if (position != null)
            this.transform.setTranslation (position);
        this.outerGroup.setTransform (this.transform);
    }


    /**
     * No appearance to apply.
     */
    public void refreshAppearance()
    {
    }


    /**
     * Do not override appearance.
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
     * No geometry to build.
     */
    public void reapplyAppearance()
    {
    }
    

    /**
     * Generate pseudo Mat.No.
     */
    public String getKey()
    {
        if (this.cachedId == null)
        {
            // The key is built from dimensions only, since there is no material.
            StringBuffer buf = new StringBuffer ("X_");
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
        // The field value is used instead of the argument, so the restored graph matches the
        // constructed one.
        super.restoreState (parts, this.variant);
    }
}
