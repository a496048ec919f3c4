package net.raltaren.system;

import java.io.Externalizable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Vector3f;

/** Assembly of stacked Profile 4 frames with optional bolts.
	*/
public class SegmentGroup extends Component2 implements Externalizable
{
    /** Serialization version identifier */
    private static final long serialVersionUID = 0L;

    /** Mode passed to the buildGraph method.
      */
    protected int variant = 0;

    /** Flag set when the depth is 870; copied to each frame's flipped flag */
    protected boolean special;

    /** Frame kind; 5 builds {@link WideSegment} frames, others plain {@link FrameProfile4} frames
	 */
    protected int kind;

    /** Constructor */
    public SegmentGroup() {;}


    /** Constructor */
    public SegmentGroup(float width, float height, float depth, AxisAngle4f rotation, Vector3f position, int appearanceCode)
    {
        this.selected = true;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.rotation = rotation;
        this.position = position;
        this.appearanceCode = appearanceCode;

        // Only this constructor sets kind to 5. The no-arg constructor leaves it 0 until
        // restoreState sets it.
        this.kind = 5;

        buildGraph(this.variant);

        if (rotation != null) this.transform.setRotation(rotation);
        if (position != null) this.transform.setTranslation(position);
        this.outerGroup.setTransform(this.transform);
    } 


    /** Set up the child components using the specified values
      *
      * @param layer layer identifier
      * @param xCode item code describing the composition of the group
      * @param edit undoable operation manager
      */
    public void buildChildren(int layer, String xCode, CompoundEdit edit)
    {
        // set layer
        this.layer = layer;

        // The last 6 characters determine the composition of the segment
        String sFrameOptions = xCode.substring(xCode.length() - 6);
        // H must be uppercase; L is accepted in either case. xCode must be at least six characters
        // long.
        final boolean high = sFrameOptions.indexOf("H") != -1;
        final boolean ended = sFrameOptions.toUpperCase().indexOf("L") != -1;

        // This is exact equality, so only a depth of exactly 870 marks the group special.
        this.special = this.depth == 870;

        // determine the number and heights of the frames
        final int firstZeroPos = xCode.substring(0, 6).lastIndexOf('0'); // position of the last '0' within the first six characters
        // No '0' gives four frames; otherwise one frame for each character after the last '0'. For
        // example, "AH0044" gives 5 - 3 = 2 frames, "AH0004" gives one, and a '0' in the sixth
        // character gives none.
        int cNodes = (firstZeroPos == -1 ? 4 : 5 - firstZeroPos);
        int[] frameHeights = new int[cNodes];
        int j = 0;
        // Digits are read from the sixth character leftwards, bottom frame first, each times 90.
        // For example, "AH0044" gives 360 and 360. Any non-digit throws NumberFormatException.
        for (int i = 5; i >= 6 - cNodes; i--) frameHeights[j++] = (Integer.parseInt(xCode.substring(i, i + 1))) * 90;
        // create frames, stacked upwards from y = 0
        Object part;
        float y = 0F;
        for (int i = 0; i < frameHeights.length; i++) {
            part = null;

            final Vector3f location = new Vector3f(0F, y, 0F);

            // determine end element
            final String suffix;
            if (frameHeights.length > 1) {
                // first frame is U, last is O, others are M
                suffix = (i == 0 ? "U" : (i == frameHeights.length - 1 ? "O" : "M"));
            } else {
                suffix = "E";
            }
            final FrameProfile4 frame;
            // kind 5 builds WideSegment frames; any other kind builds plain FrameProfile4 frames.
            if (this.kind == 5) frame = new WideSegment(this.width, frameHeights[i], this.depth, RotateQ.identityRotation, location, this.appearanceCode);
            else frame = new FrameProfile4(this.width, frameHeights[i], this.depth, RotateQ.identityRotation, location, this.appearanceCode);
            frame.setLayer(layer);
            frame.setSuffix(suffix, null);
            frame.flipped = this.special;
            frame.setHighlighted(false);
            frame.reapplyAppearance();
            addC(frame, edit);

            if (high) {
                // create handles
                HexHeadBolt bolt;

                int yAdd = 0;
                // The == test works because suffix always holds an interned literal from above.
                if (suffix == "U") yAdd = 7;
                else if (suffix == "M") yAdd = 9;

                // Only the top frame gets a flange bolt with suffix "EA", and only when L was
                // given.
                if (ended && i == frameHeights.length - 1) {
                    bolt = new HexFlangeBolt(this.width, this.height, this.depth, RotateQ.identityRotation, new Vector3f(location.x, location.y + frameHeights[i] + yAdd, 0F));
                    bolt.setSuffix("EA", null);
                } else {
                    bolt = new HexHeadBolt(this.width, this.height, this.depth, RotateQ.identityRotation, new Vector3f(location.x, location.y + frameHeights[i] + yAdd, 0F));
                }
                bolt.reapplyAppearance();
                addC(bolt, edit);
                frame.applyTo(bolt);
            }

            // increment vertical offset
            y += frameHeights[i];
        }
    } 


    /** No geometry to set. */
    @Override
    public void setShapeGeometry(Geometry geometry)
    {
    } 


    /** Returns the name of the appearance family of this component. */
    @Override
    public String getTypeName()
    {
        return null;
    }


    /** Return the effective element height, as a float. For a depth of
      * 870, 430 is returned; otherwise the depth itself. */
    protected float getEffectiveHeight()
    {
        // For example, depth 870 gives 430, and depth 690 stays 690.
        return this.depth == 870F ? 430F : this.depth;
    }


    /** Set a new length for this group and rebuild the assembly. */
    public void setLength(float newHeight, CompoundEdit edit)
    {
        // The height is always stored, but children are rebuilt only when an edit is supplied.
        this.height = newHeight;
        this.cachedId = null;
        this.cachedLabel = null;

        // remove all existing children and rebuild them from a generated item code
        if (edit != null) {
            boolean highFeet = false;
            boolean singleEndings = false;
            boolean flipped = false;

            // Record attachment state of the frames, then remove every child
            if (this.childGroup != null) {
                Object child;
                for (Enumeration allChildren = this.childGroup.getAllChildren(); allChildren.hasMoreElements();) {
                    child = allChildren.nextElement();
                    if (child instanceof FrameProfile4) {
                        if (((FrameProfile4) child).hasAttachment()) highFeet = true;
                        if (((FrameProfile4) child).attachment instanceof HexFlangeBolt) singleEndings = true;
                        if (((FrameProfile4) child).flipped) flipped = true;
                    }
                    removeC((Component2) child, edit);
                }
            }

            // add a new set of children
            final StringBuffer buffer = new StringBuffer();
            // Only 360 and 720 produce the item prefix, so newHeight must be one of them. For
            // example, 720 with bolts and a flange gives "AH0044:XHL000": two 360 frames, bolts,
            // and a flange bolt on top.
            if (newHeight == 360F) buffer.append("AH0004:X");
            else if (newHeight == 720F) buffer.append("AH0044:X");
            buffer.append(highFeet ? 'H' : '0');
            buffer.append(singleEndings ? 'L' : '0');
            buffer.append("000");
            buildChildren(this.layer, buffer.toString(), edit);
        }
    } 


    /** Test for fence-segment length suitability.*/
    public static boolean isValidLength(float length, int zType)
    {
        // Same rules as WideSegment.isValidLength: the first bit set decides, and the range bounds
        // are inclusive.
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


    /** Return true if the specified height is known for this group. */
    @Override
    public boolean canAccept(float width, int zType)
    {
        // The value is checked as a height against five fixed values; zType is ignored.
        return isKnownHeight(width, zType);
    } 


    /** Returns a boolean indicating whether a specified height is
      * satisfactory for this frame.
      */
    public static boolean isKnownHeight(float height, int zType)
    {
        // The match is exact float equality.
        boolean result = false;
        result |= height == 430F;
        result |= height == 600F;
        result |= height == 690F;
        result |= height == 780F;
        result |= height == 870F;
        return result;
    } 


    /** Pass option PB0301 on to the children of this assembly.
      */
    @Override
    public void addOption(Option option, CompoundEdit edit)
    {
        if (this.childGroup != null && option.getCode().equals("PB0301")) {
            Component2 child = null;
            for (Enumeration allChildren = this.childGroup.getAllChildren(); allChildren.hasMoreElements();) {
                child = (Component2) allChildren.nextElement();
                child.addOption(option, edit);
            }
        }
    } 


    /** Remove option PB0301 from the children of this assembly.
      */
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


    /** Refresh this assembly's appearance */
    @Override
    public void refreshAppearance()
    {
        if (this.childGroup != null) {
            Object child;
            for (Enumeration allChildren = this.childGroup.getAllChildren(); allChildren.hasMoreElements();) {
                child = allChildren.nextElement();
                // Children that are not Component2 are skipped instead of being cast.
                if (child instanceof Component2) ((Component2) child).refreshAppearance();
            }
        }
    } 


    /** Extend superclass method to set the default appearance of the
      * Profile 4 frames of this assembly as well.
      */
    @Override
    public void setAppearance(int appearanceCode, int propagate, CompoundEdit edit)
    {
        if (this.childGroup != null) {
            Object child;
            for (Enumeration allChildren = this.childGroup.getAllChildren(); allChildren.hasMoreElements();) {
                child = allChildren.nextElement();
                // Only frames take the new appearance; bolts keep theirs.
                if (child instanceof FrameProfile4) ((FrameProfile4) child).setAppearance(appearanceCode, propagate, edit);
            }
        }
        super.setAppearance(appearanceCode, propagate, edit);
    } 


    /** Apply an appearance to the children of this assembly */
    @Override
    public void applyAppearance(Appearance appearance, int effectPreset)
    {
        if (this.childGroup != null) {
            Component2 child = null;
            for (Enumeration allChildren = this.childGroup.getAllChildren(); allChildren.hasMoreElements();) {
                child = (Component2) allChildren.nextElement();
                child.applyAppearance(appearance, effectPreset);
            }
        }
    } 

    /** Return a localized, minimally descriptive name to be used in pick
      * lists and as a header in design panels.
      *
      * @param locale a <var>Locale</var> preference
      * @return a human-readable string used to describe this component
      */
    @Override
    public String getLocalizedName(Locale locale)
    {
        if (this.cachedLabel == null) {
            ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
            StringBuffer buffer = new StringBuffer();
            try {
                // Same layout as the WideSegment label. kind 5 ends with "-VSM" and other kinds
                // with "-VS+".
                buffer.append(bundle.getString("TYPE.AH")).append('-').append("HRI").append('-');

                buffer.append((int) this.width);
                buffer.append('/');
                buffer.append((int) this.height);
                buffer.append('/');
                buffer.append((int) getEffectiveHeight());

                buffer.append('-');
                buffer.append(bundle.getString("MATERIAL." + System180.materialCode(this.appearanceCode)));

                buffer.append((this.kind == 5 ? "-VSM" : "-VS+"));
            } catch (MissingResourceException x) {;}
            this.cachedLabel = buffer.toString();
        }
        return this.cachedLabel; 
    } 


    /** Return an ID for components of this type.
      * The component's suffix, if any, is included in the ID.
      */
    @Override
    public String getKey()
    {
        if (this.cachedId == null) {
            // The prefix follows kind: "A5" for wide frames, "AH" otherwise.
            final StringBuffer buffer = new StringBuffer((this.kind == 5 ? "A5" : "AH"));
            buffer.append(formatFourDigits(this.width));
            buffer.append(formatFourDigits(this.height));
            buffer.append(formatFourDigits(getEffectiveHeight()));
            buffer.append(System180.materialCode(this.appearanceCode));
            if (this.suffix != null) buffer.append(this.suffix);
            this.cachedId = buffer.toString();
        }
        return this.cachedId; 
    } 


    /** Extends superclass method to resize the child components and
      * this assembly, and to translate the assembly.
      *
      * @param dx change along the local x' dimension
      * @param dy change along the local y' dimension
      * @param dz change along the local z' dimension
      */
    @Override
    public void resize(float dx, float dy, float dz)
    {
        // ignore zero changes along all three axes
        if (dx == 0F && dy == 0F && dz == 0F) return;

        // resize child components
        if (this.childGroup != null) {
            Object child;
            // Children get the width and depth change but never dy.
            for (Enumeration allChildren = this.childGroup.getAllChildren(); allChildren.hasMoreElements();) {
                child = allChildren.nextElement();
                ((Component2) child).resize(dx, 0F, dz);
            }
        }
        this.width += dx;
        this.height += dy;

        // The group is shifted by half the width change, for example dx 90 gives 45. The depth
        // change counts as a shift only when layer bit 0x20 is set.
        if (dz != 0F) {
            this.depth += dz;

            // no translation along x unless layer bit 0x20 is set
            if ((this.layer & 0x20) == 0) dz = 0F;
        }

        // translate instance and reset key+label
        translate(dz, 0F, dx / 2F, null);

        // The caches are cleared so the key and label reflect the new size.
        this.cachedId = null;
        this.cachedLabel = null;
    } 


    /** Save a map of properties specific to this class */
    @Override
    protected HashMap saveState()
    {
        final HashMap map = super.saveState();
        // Keys 164 and 165 must match those read in restoreState.
        map.put(new Integer(164), new Boolean(this.special));
        map.put(new Integer(165), new Integer(this.kind));
        return map;
    } 


    /** Restore map properties specific to this class */
    @Override
    protected void restoreState(HashMap map, int format)
    {
        Object value;
        value = map.get(new Integer(164));
        // Missing keys keep the current special and kind values.
        if (value != null) this.special = ((Boolean) value).booleanValue();
        value = map.get(new Integer(165));
        if (value != null) this.kind = ((Integer) value).intValue();
        // super receives this.variant as its format, not the format argument.
        super.restoreState(map, this.variant);
    } 

}
