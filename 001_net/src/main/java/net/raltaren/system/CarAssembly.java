package net.raltaren.system;

import java.io.Externalizable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Vector3f;

/** Assembly of stacked {@link FrameProfile2} frames with bolts.
  */
public class CarAssembly extends Component2 implements Externalizable
{
    /** Serialization version identifier */
    private static final long serialVersionUID = 0L;

    /** Mode passed to the buildGraph method.
      */
    protected int layout = 0;

    /** Variant digit read from the item code; selects the frame heights.
      */
    protected int variant = 0;

    /** Constructor */
    public CarAssembly() {;}


    /** Constructor */
    public CarAssembly(float width, float height, float depth, AxisAngle4f rotation, Vector3f position, int appearanceCode)
    {
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.rotation = rotation;
        this.position = position;
        this.appearanceCode = appearanceCode;

        // The transform is applied only after buildGraph. Rotation and position are each optional.
        buildGraph(this.layout);

        if (rotation != null) this.transform.setRotation(rotation);
        if (position != null) this.transform.setTranslation(position);
        this.outerGroup.setTransform(this.transform);
    } 


    /** Attempt to add an option to this assembly */
    @Override
    public void addOption(Option option, CompoundEdit edit)
    {
        // Only option PB0301 is passed on, to every child. Each child is cast to Component2.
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


    /** Refresh this assembly's appearance */
    @Override
    public void refreshAppearance()
    {
        // This assembly has no shapes of its own; only the children are refreshed.
        if (this.childGroup != null) {
            Component2 child = null;
            for (Enumeration allChildren = this.childGroup.getAllChildren(); allChildren.hasMoreElements();) {
                child = (Component2) allChildren.nextElement();
                child.refreshAppearance();
            }
        }
    } 


    /** Does nothing for this assembly */
    @Override
    public void reapplyAppearance()
    {
    } 


    /** Set the default appearance of this assembly and its children
      *
      * @param appearanceCode the new appearance code
      * @param propagate direction for property propagation
      * @param edit <code>CompoundEdit</code> object for undoable operations */
    @Override
    public void setAppearance(int appearanceCode, int propagate, CompoundEdit edit)
    {
        // Children get the appearance first, then this assembly via super.
        if (this.childGroup != null) {
            Component2 child = null;
            for (Enumeration allChildren = this.childGroup.getAllChildren(); allChildren.hasMoreElements();) {
                child = (Component2) allChildren.nextElement();
                child.setAppearance(appearanceCode, propagate, edit);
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


    /** Build the child components using the specified values
      *
      * @param layer layer identifier
      * @param xCode item code; its third character is the variant digit
      * @param edit undoable operation manager
      */
    public void buildChildren(int layer, String xCode, CompoundEdit edit)
    {
        // set layer
        this.layer = layer;

        // the variant digit is the third character
        this.variant = Integer.parseInt(xCode.substring(2, 3));
        // Both flags are fixed true, so every frame gets a bolt and the top frame is always
        // extended.
        final boolean highHandles = true;
        final boolean wide = true;
        int[] frameHeights = null;
        // Only a height of 720 sets frameHeights. Any other height leaves it null, so callers must
        // pass 720.
        if (this.height == 720F) {
            // Both sets add up to 720: 176+150+150+150+94 and 326+150+150+94. Variant 0 gives five
            // frames; any other digit gives four.
            frameHeights = this.variant == 0 ? (new int []{176, 150, 150, 150,  94}) : (new int []{326, 150, 150, 94});
        } 
        // The assembly suffix is the frame count, "5" or "4", and it appears in the label and key.
        setSuffix(new Integer(frameHeights.length).toString(), null); // number of frames

        // A depth below 780 gives 483; 780 and above give 683.
        final int frameZ = this.depth < 780F ? 483 : 683; // value for setUseD, chosen by assembly depth

        // create frames, stacked upwards from y = 0
        Object part = null;
        float y = 0F;
        Vector3f location = null;
        // Frames stack from y = 0. For example, variant 0 places them at 0, 176, 326, 476 and 626.
        for (int i = 0; i < frameHeights.length; i++) {
            location = new Vector3f(0F, y, 0F);
            part = null;

            final String suffix;

            // determine end element
            if (frameHeights.length > 1) {
                // first frame is U, last is O, others are M
                suffix = (i == 0 ? "U" : (i == frameHeights.length - 1 ? "O" : "M"));
            } else {
                suffix = "E";
            }

            final FrameProfile2 frame = new FrameProfile2(this.width, frameHeights[i], this.depth, RotateQ.identityRotation, location, this.appearanceCode);
            frame.setLayer(layer);
            frame.highlighted = false;
            frame.setSuffix(suffix, null);
            // The top frame always uses 400, whatever the depth.
            if (wide && i == frameHeights.length - 1) {
                frame.extended = true;
                frame.setUseD(400, null);
            } else {
                frame.setUseD(frameZ, null);
            }
            frame.reapplyAppearance();
            addC(frame, edit);

            if (highHandles) {
                int yAdd = 0;
                // The == test works because suffix always holds one of the interned literals
                // assigned above. U adds 7, M adds 9, and O or E adds nothing. For example, the
                // first variant 0 bolt sits at 0 + 176 + 7 = 183.
                if (suffix == "U") {
                    yAdd = 7;
                } else if (suffix == "M") yAdd = 9;
                // The bolt gets the assembly's width, height and depth, not the frame's height.
                final HexHeadBolt handle = new HexHeadBolt(this.width, this.height, this.depth, RotateQ.identityRotation, new Vector3f(location.x, location.y + frameHeights[i] + yAdd, 0F));
                handle.reapplyAppearance();
                addC(handle, edit);
                // The bolt becomes a child of this assembly and is also linked to its frame.
                frame.applyTo(handle);
            }

            // increment vertical offset
            y += frameHeights[i];
        }
    } 


    /** Returns the name of the appearance family of this component. */
    @Override
    public String getTypeName()
    {
        return null;
    }


    /** Returns the flag value of this assembly, always 0.
      */
    @Override
    public int getEnabledFlag()
    {
        return 0;
    }


    /** Adjusts the depth of this assembly and its child components
      */
    @Override
    public void resize(float dx, float dy, float dz)
    {
        // Only depth changes are handled; dx and dy are ignored, and children receive only dz.
        if (dz == 0F) return;

        this.depth += dz;

		Component2 child;
        if (this.childGroup != null) {
            for (Enumeration allChildren = this.childGroup.getAllChildren(); allChildren.hasMoreElements();) {
                child = (Component2) allChildren.nextElement();
                child.resize(0F, 0F, dz);
            }
        }

        // The caches are cleared so the key and label are rebuilt from the new depth.
        this.cachedId = null;
        this.cachedLabel = null;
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
                buffer.append(bundle.getString("TYPE.AC")).append(' ');
                // For example, height 720 and depth 870 with suffix "5" give "385". Depth 720
                // gives "365". A depth must be strictly above 720 to count as deep, and other
                // heights add nothing after the 3.
                buffer.append(3);
                if (this.height == 660F) {
                    buffer.append(this.depth > 720F ? 68 : 66);
                } else if (this.height == 720F) {
                    buffer.append(this.depth > 720F ? 8 : 6);
                }

                buffer.append(this.suffix).append('-').append("ACF");

                // dimensions
                buffer.append('-');
                buffer.append((int) this.width);
                buffer.append('/');
                buffer.append((int) this.height);
                buffer.append('/');
                buffer.append((int) this.depth);

                buffer.append('-');
                buffer.append(bundle.getString("MATERIAL." + System180.materialCode(this.appearanceCode)));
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
            // The cast drops any fraction. Depth 600 is keyed as 690, and 780 as 870.
            int depth = (int) this.depth;
            if (depth == 600) depth = 690;
            if (depth == 780) depth = 870;
            StringBuffer buffer = new StringBuffer("AC");
            buffer.append(formatFourDigits(this.width));
            buffer.append(formatFourDigits(this.height));
            buffer.append(formatFourDigits(depth));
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
        // Key 160 must match the key read in restoreState.
        map.put(new Integer(160), new Integer(this.variant));
        return map;
    } 


    /** Restore map properties specific to this class */
    @Override
    protected void restoreState(HashMap map, int format)
    {
        Object value = map.get(new Integer(160));
        // A map without key 160 keeps the current variant.
        if (value != null) this.variant = ((Integer) value).intValue();
        super.restoreState(map, this.layout);
    } 
}
