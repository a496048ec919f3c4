/*
 * Describes an option by type character, flags, width, height and material, and turns those five
 * values into a label, a fixed-width id and an entry set in the persisted state map. Two options
 * are equal when all five values match, which is what list lookups such as contains use. Label and
 * id are cached in inherited fields after their first build, except for labels with detail.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class OptionFZ extends Option implements Externalizable {
    private static final long serialVersionUID = 0L;
    
    protected char type;
    protected int flags;
    protected float width;
    protected float height;
    protected int material;
    
    
    public OptionFZ() {
        super();
    }
    
    public OptionFZ(char type, int flags, float width, float height, int material) {
        super();
        this.type = type;
        this.flags = flags;
        this.width = width;
        this.height = height;
        this.material = material;
    }
    
    
    /**
     * Plain accessors; there are no setters, so these values change only through the constructor
     * or restoreState.
     */
    public int getFlags() {
        return flags;
    }
    
    public int getMaterial() {
        return material;
    }
    
    @Override
    public boolean equals(Object obj) {
        // All five fields must match; floats are compared with ==, so a NaN width or height never
        // matches.
        if (obj instanceof OptionFZ) {
            OptionFZ opt = (OptionFZ)obj;
            if (opt.type == type &&
                opt.flags == flags &&
                opt.width == width &&
                opt.height == height &&
                opt.material == material) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Get the short descriptive additional information to be displayed.
     */
    @Override
    public String getHint() {
        StringBuilder buf = new StringBuilder();
        // The hint is the same fixed text for every option.
        buf.append("[1]");
        return buf.toString();
    }
    
    /**
     * Get the labeling string.
     */
    @Override
    public String getLabel(Locale locale, boolean detail) {
        // The first call without detail stores its result in label. Later calls return it
        // whatever locale they pass; a label with detail is built on each call.
        if (label != null && !detail) return label;
        ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
        StringBuilder buf = new StringBuilder();
        try {
            // A missing material key leaves the text empty, and an empty label is then cached.
            buf.append(bundle.getString("MATERIAL." + System180.getProductCode(material)));
        } catch (MissingResourceException e) {
        }
        // With detail the hint is appended, giving the material text followed by [1], and nothing
        // is cached.
        if (detail) return buf.append(getHint()).toString();
        label = buf.toString();
        return label;
    }
    
    /**
     * Get the code string.
     */
    @Override
    public String getId() {
        if (optionId != null) return optionId;
        
        StringBuilder buf = new StringBuilder(type);
        buf.append(type);
        // The type character is followed by F and two four-wide dimensions; for type A, width 600
        // and height 2000 that is AF_6002000, ten characters.
        buf.append('F');
        buf.append(formatDimension(width));
        buf.append(formatDimension(height));
        while (buf.length() < 14) buf.append('_');
        buf.append(System180.getProductCode(material));
        optionId = buf.toString();
        return optionId;
    }
    
    static final String formatDimension(float value) {
        int t = (int)value;
        StringBuilder buf = new StringBuilder();
        // Left-pads with underscores to four characters: 5 gives ___5, 42 gives __42, 360 gives
        // _360, 1200 stays 1200.
        if (t < 10) buf.append('_');
        if (t < 100) buf.append('_');
        if (t < 1000) buf.append('_');
        buf.append(Integer.valueOf(t).toString());
        return buf.toString();
    }
    
    
    // --- persistence ----------------------------------------------------------------------
    
    protected static final int TYPE_F = 4;
    protected static final int FLAGS_F = 5;
    protected static final int WIDTH_F = 6;
    protected static final int HEIGHT_F = 7;
    protected static final int MATERIAL_F = 8;
    
    @SuppressWarnings("unchecked")
    @Override  // Option
    protected HashMap saveState() {
        HashMap state = super.saveState();
        state.put(TYPE_F, type);
        state.put(FLAGS_F, flags);
        state.put(WIDTH_F, width);
        state.put(HEIGHT_F, height);
        state.put(MATERIAL_F, material);
        return state;
    }
    
    @SuppressWarnings("unchecked")
    @Override  // Option
    protected void restoreState(HashMap state) {
        // Super state is restored first, then each field only if its entry has the expected boxed
        // type; missing or mistyped entries keep the current value.
        super.restoreState(state);
        Object obj = state.get(TYPE_F);
        if (obj instanceof Character) this.type = (Character)obj;
        obj = state.get(FLAGS_F);
        if (obj instanceof Integer) this.flags = (Integer)obj;
        obj = state.get(WIDTH_F);
        if (obj instanceof Float) this.width = (Float)obj;
        obj = state.get(HEIGHT_F);
        if (obj instanceof Float) this.height = (Float)obj;
        obj = state.get(MATERIAL_F);
        if (obj instanceof Integer) this.material = (Integer)obj;
    }
    
}
