package net.raltaren.system;

import java.io.Externalizable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

/**
 * Panel part having <code>ZH____________</code> as its prefix.
 */
public class ZH extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0L;
	
	protected int variant = 1;
	
	public ZH() {
	}
	
	
	public ZH(float newWidth, float newHeight) {
		width = newWidth;
		height = newHeight;
		appearanceCode = 0xd01;
		
		initGroups(variant);
		refreshAllGeometries();
	}
	
	
	/**
	 * Set default appearance
	 */
	@Override
	public void resetAppearance() {
		// Always the fixed panel appearance, whatever appearanceCode holds.
		shapes[0].setAppearance(AppearanceFactory.PANEL_APPEARANCE);
	}
	
	
	/**
	 * Set appearance to shapes.
	 * 
	 * @param code
	 * @param flags
	 * @param edit
	 */
	@Override
	public void setAppearance(int code, int flags, CompoundEdit edit) {
		
		// Flags with bit 0 set are ignored unless they also have bit 2 set and the code has bit
		// 0 set.
		if ((flags & 0x01) == 1 & ((flags & 0x04) == 0 | (code & 0x01) == 0)) {
			return;
		}
		super.setAppearance(code, flags, edit);
	}
	
	
	/**
	 * Resize
	 */
	@Override
	public void resize(float dw, float dh, float dd, CompoundEdit edit) {
	}
	
	
    /**
     * Get localized name of this object
     */
    @Override
    public String getLocalizedName(Locale locale) {
        if (cachedLabel == null) {
            ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
            StringBuilder label = new StringBuilder();
			
            try {
 				label.append(bundle.getString("TYPE.ZH"));
				
				label.append('-');
				// The label uses the raw product code, not a material name from the bundle. A
				// missing type key leaves the cached label empty.
				label.append(System180.getProductCode(appearanceCode));
			}
			catch (MissingResourceException e) {
			}
			
            cachedLabel = label.toString();
        }
        return cachedLabel;
    }
	

	/**
	 * Returns SKU Key -- "PREFIX"
	 */
    @Override
	public String getPrefix() {
		if (key == null) {
			// Size is not part of the key; only the product code tells parts apart.
			StringBuilder prefix = new StringBuilder("ZH____________");
			prefix.append(System180.getProductCode(appearanceCode));
			key = prefix.toString();
		}
        return key;
    }
	
	
}
