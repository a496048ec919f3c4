package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Geometry;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/** Segment frame based on {@link FrameProfile4} which can hold one attached support.
  */
public class WideSegment extends FrameProfile4 implements Externalizable, Bendable
{
    /** Serialization version identifier */
    private static final long serialVersionUID = 0L;

    /** Mode passed to the buildGraph method */
    protected int mode = 3;

    /** Suffix code E. */
    static final String SUFFIX_SINGLE = "E";

    /** Suffix code O. */
    static final String SUFFIX_LAST = "O";

    /** Suffix code M. */
    static final String SUFFIX_MIDDLE = "M";

    /** Suffix code U. */
    static final String SUFFIX_FIRST = "U";

    /** Stored flag, saved and restored with the state map. */
    protected boolean wide;

    /** Attached support */
    Component2 attachment2 = null;

    /** Constructor */
    public WideSegment() {;}
	  

    /** Constructor (instantiate a fence segment, with optional rotation and translation) */
    public WideSegment(float width, float height, float depth, AxisAngle4f rotation, Vector3f position, int appearanceCode)
    {
        this.selected = true;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.rotation = rotation;
        this.position = position;
        this.appearanceCode = appearanceCode;

        // The transform is applied only after buildGraph has run. Rotation and position are each
        // optional, and a null one leaves that part of the transform as it was.
        buildGraph(this.mode);

        if (rotation != null) this.transform.setRotation(rotation);
        if (position != null) this.transform.setTranslation(position);
        this.outerGroup.setTransform(this.transform);
    } 


    /** Attempt to add an option to this assembly */
    @Override
    public void addOption(Option option, CompoundEdit edit)
    {
        // Only option PB0301 is passed on, to every child. Other options, or a missing child
        // group, leave this segment unchanged. Each child is cast to Component2, so the child
        // group must hold nothing else.
        if (this.childGroup != null && option.getCode().equals("PB0301")) {
            Component2 child = null;
            for (Enumeration allChildren = this.childGroup.getAllChildren(); allChildren.hasMoreElements();) {
                child = (Component2) allChildren.nextElement();
                child.addOption(option, edit);
            }
        }
    } 


    /** Attempt to remove an option from this assembly */
    @Override
    public void removeOption(Option option, CompoundEdit edit)
    {
        if (this.childGroup != null && option.getCode().equals("PB0301")) {
            Component2 child = null;
            for (Enumeration allChildren = this.childGroup.getAllChildren(); allChildren.hasMoreElements();) {
                child = (Component2) allChildren.nextElement();
                child.removeOption(option, edit);
            }
        }
    } 


    /** Return the "adjusted height", as a float. For a depth of 870,
      * 430 is returned. For other depths, the depth itself is returned.
      */
    @Override
    protected float getAdjustedHeight()
    {
        // This is the depth used in the label, the key and the x shift of onPoints. For example,
        // depth 870 gives 430, and depth 690 stays 690.
        return this.depth == 870F ? 430F : this.depth;
    }


    /** Refresh this assembly's appearance */
    @Override
    public void refreshAppearance()
    {
        this.shapes[0].setAppearance(Appearances.getAppearance(getTypeName(), this.appearanceCode));

        this.shapes[1].setAppearance(Appearances.fillAppearance);

        this.shapes[2].setAppearance(Appearances.edgeAppearance);
    }

    /** Set the default appearance of this assembly, unless the
      * propagation flags and appearance code rule it out.
      *
      * @param appearanceCode the new appearance code
      * @param propagate direction for property propagation
      * @param edit <code>CompoundEdit</code> object for undoable operations */
    @Override
    public void setAppearance(int appearanceCode, int propagate, CompoundEdit edit)
    {
        // The change is skipped when propagate bit 0 is set, unless bit 1 is also set and the code
        // has bit 1 or bit 2. For example, propagate 1 is always skipped; propagate 3 with code 4
        // is applied; propagate 3 with code 1 is skipped; propagate 0 or 2 is always applied.
        if ((propagate & 1) == 1 && ((propagate & 2) == 0 || (appearanceCode & 6) == 0)) return;
		super.setAppearance(appearanceCode, propagate, edit);
    } 


    /** Map a single-letter string to a possibly different, single-
      * letter code.
      *
      * @param code the original code
      * @return a code which may be the same or different */
    @Override
    protected String mapString(String code)
    {
        // For the four known codes the constant itself is returned, not the argument. The result
        // is then identical (==) to the SUFFIX_ constants that getTypeName compares by reference.
        // Null and unknown codes come back unchanged.
        if (code != null) {
            if (code.equals(SUFFIX_SINGLE)) return SUFFIX_SINGLE;
            if (code.equals(SUFFIX_LAST)) return SUFFIX_LAST;
            if (code.equals(SUFFIX_MIDDLE)) return SUFFIX_MIDDLE;
            if (code.equals(SUFFIX_FIRST)) return SUFFIX_FIRST;
        }
        return code;
    } 


    /** Return the name of the appearance collection associated
      * with this assembly.
      *
      * @return a string used as a parameter to {@link Appearances#getAppearance} */
    @Override
    public String getTypeName()
    {
        // This compares references, so suffix must be one of the constant instances or an equal
        // string literal. An equal string built at run time, SUFFIX_SINGLE and null all give "A2".
        return (this.suffix == SUFFIX_FIRST  ? "A2_B" :
                this.suffix == SUFFIX_MIDDLE ? "A2_M" :
                this.suffix == SUFFIX_LAST   ? "A2_T" : "A2");
    } 


    /** Shift axis-specific points on the assembly.
      *
     * @param points a list of points
      * @param axisFlag an axis flag
      */
    @Override
    public void onPoints(Point3f[] points, int axisFlag)
    {
        // Points beyond ±60 in z move outward by half the width over 360. For example, width 450
        // gives 45, and width 360 leaves them in place. Points are changed in place.
        final float kneeOffset = (this.width - 360F) / 2F;
        for (int i = 0; i < points.length; i++) {
            // The x shift is the adjusted height minus 325. For example, depth 870 gives 430 - 325
            // = 105, applied only to points with x above 60.
            if ((axisFlag & 1) != 0 && points[i].x > 60F) points[i].x += getAdjustedHeight() - 325F;
            // For example, height 720 moves points with y above 60 up by 540.
            if ((axisFlag & 2) != 0 && points[i].y > 60F) points[i].y += this.height - 180F;
            if ((axisFlag & 4) != 0) points[i].z += (points[i].z > 60F ? kneeOffset : (points[i].z < -60F ? -kneeOffset : 0F));
        }
    } 


    /** Shift axis-specific points on the assembly.
      *
     * @param points a list of <var>Point3f</var> points
      * @param axisFlag an axis flag
      */
    @Override
    public void onList(ArrayList points, int axisFlag)
    {
        Point3f point;
        // Same rules as onPoints. The list must hold only Point3f objects, and each is changed in
        // place.
        final float kneeOffset = (this.width - 360F) / 2F;
        for (int i = 0; i < points.size(); i++) {
            point = (Point3f) points.get(i);
            if ((axisFlag & 1) != 0 && point.x > 60F) point.x += getAdjustedHeight() - 325F;
            if ((axisFlag & 2) != 0 && point.y > 60F) point.y += this.height - 180F;
            if ((axisFlag & 4) != 0) point.z += (point.z > 60F ? kneeOffset : (point.z < -60F ? -kneeOffset : 0F));
        }
    } 


    /** Apply the new geometry to this component's shapes and
      * refresh their appearance.
      */
    @Override
    public void setShapeGeometry(Geometry geometry)
    {
        super.setShapeGeometry(geometry);

        // Fill geometry is looked up by type name plus "_1", so it follows the suffix.
        this.shapes[1].setGeometry(Appearances.getGeometry(getTypeName() + "_1", 6, this));

        // Edge geometry uses the fixed "A4_430" key, whatever the type name.
        this.shapes[2].setGeometry(Appearances.getGeometry("A4_430", 7, this));

        // The appearance is refreshed last so it is applied after all three shapes have their
        // geometry. shapes must hold at least three entries.
        refreshAppearance();
    } 


    /** Return true if a support is attached to this profile */
    @Override
    public boolean hasAttachment()
    {
        return this.attachment2 != null;
    } 


    /** Attach a support to this element, removing the previous one from the child group */
    @Override
    public void applyTo(Component2 support) 
    {
        // The previous support is removed from the child group only if a child group exists.
        // Passing null detaches without attaching anything.
        if (this.attachment2 != null && this.childGroup != null) {
            this.childGroup.removeChild(this.attachment2);
        }
        this.attachment2 = support;
    } 


    /** Test whether an attachment of the specified height can be accepted.
      *
     * @param height attachment height
      * @param zType internal z axis type
      * @return true for heights of 360 and 720 */
    @Override
    public boolean canAttach(float height, int zType)
    {
        // The match is exact float equality with 360 or 720; zType is ignored.
        boolean result = false;
        result |= height == 360F;
        result |= height == 720F;
        return result;
    } 


    /** Test for fence-segment length suitability.*/
    public static boolean isValidLength(float length, int zType)
    {
        // The bits are tested in order 0x10, 0x100, 0x1000, and the first one set decides. With
        // 0x10, only steps of 90 from 360 to 900 pass. The range bounds are inclusive, so 270 and
        // 1170 are accepted. With none of the bits, the result is false.
        if ((zType & 0x10) != 0) {
            boolean result = false;
            result |= length == 360F;
            result |= length == 450F;
            result |= length == 540F;
            result |= length == 630F;
            result |= length == 720F;
            result |= length == 810F;
            result |= length == 900F;
            return result;
        } else if ((zType & 0x100) != 0) {
            return !(length < 270F || length > 1170F);
        } else if ((zType & 0x1000) != 0) {
            return !(length < 270F || length > 6000F);
        }
        return false;
    } 


    /** Return true if the specified height is allowed for a Profile 4 frame. */
    @Override
    public boolean canAccept(float height, int zType)
    {
        return FrameProfile4.isAllowedHeight(height, zType);
    } 


    /** Returns a boolean indicating whether a specified height is
      * satisfactory for this frame.
      */
    public static boolean isKnownHeight(float height, int zType)
    {
        // The match is exact, against five heights; zType is ignored.
        boolean result = false;
        result |= height == 430F;
        result |= height == 600F;
        result |= height == 690F;
        result |= height == 780F;
        result |= height == 870F;
        return result;
    } 


    /** Return a combined description string for the fence segment.
      */
    @Override
    public String getLocalizedName(Locale locale)
    {
        // The label is built once and then cached. If a resource is missing, the text built so far
        // is kept and cached. For example, width 450, height 720 and depth 870 give
        // "...-HRI-450/720/430-...-VSM".
        if (this.cachedLabel == null) {
            ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
            StringBuffer buffer = new StringBuffer();
            try {
                buffer.append(bundle.getString("TYPE.AH")).append('-').append("HRI").append('-');

                buffer.append((int) this.width);
                buffer.append('/');
                buffer.append((int) this.height);
                buffer.append('/');
                buffer.append((int) getAdjustedHeight());

                buffer.append('-');
                buffer.append(bundle.getString("MATERIAL." + System180.materialCode(this.appearanceCode)));
                buffer.append("-VSM");
            } catch (MissingResourceException x) {;}
            this.cachedLabel = buffer.toString();
        }
        return this.cachedLabel; 
    } 


    /** Return an ID for components of this type.
      * The fence segment's letter suffix, if any, is included.
      */
    @Override
    public String getKey()
    {
        // The key is "A5", then width, height and adjusted depth as four-digit fields, then the
        // material code and suffix. It stays cached until cachedId is cleared.
        if (this.cachedId == null) {
            StringBuffer buffer = new StringBuffer("A5");
            buffer.append(formatFourDigits(this.width));
            buffer.append(formatFourDigits(this.height));
            buffer.append(formatFourDigits(getAdjustedHeight()));
            buffer.append(System180.materialCode(this.appearanceCode));
            if (this.suffix != null) buffer.append(this.suffix);
            this.cachedId = buffer.toString();
        }
        return this.cachedId; 
    } 


    /** Save a map of properties specific to this class */
    @Override
    protected HashMap saveState()
    {
        final HashMap map = super.saveState();
        // Keys 160 and 164 must match those read in restoreState.
        map.put(new Integer(160), this.attachment2);
        map.put(new Integer(164), new Boolean(this.wide));
        return map;
    } 


    /** Restore map properties specific to this class */
    @Override
    protected void restoreState(HashMap map, int format)
    {
        // A map without key 160 leaves no attachment. Unlike wide, the earlier value is not kept.
        this.attachment2 = (Component2) map.get(new Integer(160));
        Object value;
        value = map.get(new Integer(164));
        // A map without key 164 keeps the current value of wide.
        if (value != null) this.wide = ((Boolean) value).booleanValue();
        // super receives this.mode as its format, not the format argument.
        super.restoreState(map, this.mode);
    } 

}
