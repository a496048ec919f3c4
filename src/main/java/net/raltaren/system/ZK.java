/*
 * Builds a frame part whose mesh, SKU key and display label depend on its depth and on the single
 * option id it accepts, "PB0301". Adding or removing that option swaps the main shape's appearance
 * and clears the lazily built key and cachedLabel so getPrefix and getLocalizedName rebuild them.
 * Resizing shifts the part after the superclass resize, and applyCoordinateList widens the mesh
 * about z = 0. canMove delegates to the static isValidSize, which can be used without an instance.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Frame part, drawn as ZK430 or ZK270 depending on its depth.
 */
public class ZK extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0L;
    
	
	public ZK() {
	}
	
	
	public ZK(float newWidth, float newHeight, float newDepth, 
		AxisAngle4f newRotation, Vector3f newTranslation) {

        super(newWidth, newHeight, newDepth, newRotation, newTranslation);
	}
	
	
	@Override
	public void addOption(Option option, CompoundEdit edit) {
        String code = option.getId();
        // Any other option id is ignored entirely and never reaches super.addOption.
        if (code.equals("PB0301")) {
            if (options == null) {
                options = new ArrayList();
            }

            // Options already in the list (by equals) are skipped, so the cache reset and super
            // call happen once per distinct option.
            if (options.contains(option) == false) {
                options.add(option);
				
                resetAppearance();
				
                // Reset original label
                key = null;
                // Clearing both caches makes the next getPrefix and getLocalizedName include the
                // changed option list.
                cachedLabel = null;
				
				super.addOption(option, edit);
            }
        }
    }
	
	
	@Override
    public void removeOption(Option option, CompoundEdit edit) {
        String code = option.getId();
        if (code.equals("PB0301") && options != null) {
			
            for (int j = 0; j < options.size(); j++) {
                Option opt = options.get(j);
                if (opt.equals(option)) {
                    options.remove(opt);
					
					resetAppearance();
					
                    // Reset original label
                    key = null;
                    cachedLabel = null;
                }
            }
			
			// Called whenever the id is "PB0301" and a list exists, even if no entry matched.
			super.removeOption(option, edit);
        }
    }
	
	
	/**
	 * Update appearance of the main box according to the product options
	 */
	@Override
	public void resetAppearance() {
		// Local copy shadows the field, so the 2577 override never changes the stored
		// appearanceCode.
		int appearanceCode = this.appearanceCode;
		
		if (options != null) {
			for (int j=0; j<options.size(); j++) {
				Option o = options.get(j);
				if (o.getId().equals("PB0301")) {
					appearanceCode = 2577;
				}
			}
		}
		shapes[0].setAppearance(AppearanceFactory.getAppearance(getNameWithIndex(0), appearanceCode));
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
		
		// Same filter as the panel part: flags=1, code=3 returns early because bit 2 is clear;
		// flags=5, code=3 reaches super.
		if ((flags & 0x01) == 1 & ((flags & 0x04) == 0 | (code & 0x01) == 0)) {
			return;
		}
		super.setAppearance(code, flags, edit);
	}
	
	
	public void onCommand(String command, CompoundEdit edit) {
		// The command text is not examined; any command shifts y by height - 30, e.g. 70 for
		// height 100.
		translate(0, height - 30, 0, edit);
	}
	
	
	/**
	 * Resize
	 */
	@Override
	public void resize(float dw, float dh, float dd, CompoundEdit edit) {
		super.resize(dw, dh, dd, edit);
	
		// Axes are crossed: half the depth change moves x, half the width change moves z, and dh
		// moves y; null is passed rather than edit.
		translate(- dd / 2, dh, - dw / 2, null);
	}
	
	
	/**
	 * Set coordinates of mesh(GeometryArray), if required.
	 */
	@Override
	public void applyCoordinateList(ArrayList coordinates, int modelIndex) {

		// Width 300 gives dz 60: points with z > 0 move out by 60, points at or below 0 move by
		// -60.
		float dz = (width - 180) / 2;
			
		for (int j=0; j<coordinates.size(); j++) {
			Point3f coord = (Point3f) coordinates.get(j);
			coord.z += (coord.z > 0) ? dz : - dz;
		}
	}
	
	
	/**
	 * Size constraints on this object
	 */
	@Override
	public boolean canMove(float newSize, int targetAxis) {
		return isValidSize(newSize, targetAxis);
	}
	
	
	/**
	 * Fixed size constraints, regardless of this object itself
	 */
	public static boolean isValidSize(float newSize, int targetAxis) {
		// Sizes under 430 always fail; after that the first set flag among 0x10, 0x100, 0x1000
		// decides, so 500 with flags 0x110 fails the fixed list even though it is a multiple of
		// 10.
		if (newSize < 430) {
		}
		else if ((targetAxis & 0x10) != 0) {
			if (newSize == 430 | newSize == 600 | newSize == 690 | newSize == 780 | newSize == 870) {
				return true;
			}
		}
		else if ((targetAxis & 0x100) != 0) {
			if (newSize % 10 == 0) {
				return true;
			}
		}
		else if ((targetAxis & 0x1000) != 0) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Geometry name for the current depth
	 */
	@Override
	public String getNameWithIndex(int shapeIndex) {
		// shapeIndex is ignored; only depth against S2.duplexDepth picks the mesh.
		return (depth < S2.duplexDepth ? "ZK430" : "ZK270");
	}
	
	
    /**
     * Get localized name of this object
     */
    @Override
    public String getLocalizedName(Locale locale) {
        if (cachedLabel == null) {
            ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
            StringBuilder label = new StringBuilder();
			
            // A missing bundle key stops appending mid-label, and that partial label is still
            // cached.
            try {
				String code;
				
				// Type and Code
				label.append(bundle.getString("TYPE.ZK"));
				label.append('-');
				label.append("GIS");
				
				// Dimension
				label.append('-');
				label.append((int) width);
				
				label.append('-');
				label.append("T:");
				// Depths of 600 or more print a fixed list of sizes instead of the number.
				label.append(depth < 600 ? (int) depth : "600/690/780/870");
				
				// Color code and material
				label.append('-');
				label.append(System180.getProductCode(appearanceCode));
				
				// Options
				if (options != null) {
					for (int j=0; j<options.size(); j++) {
						code = options.get(j).getId();
						// Each option adds a space and its localized name looked up as "OPTION."
						// plus the id.
						label.append(" " + bundle.getString("OPTION." + code));
					}
				}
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
			StringBuilder prefix = new StringBuilder("ZK");
			prefix.append(padToFourDigits(width));
			// Depths of at least S2.duplexDepth are keyed as 270, matching the ZK270 mesh.
			prefix.append(padToFourDigits(depth < S2.duplexDepth ? depth : 270));
			prefix.append("____");
			prefix.append(System180.getProductCode(appearanceCode));
			
			if (suffix != null) {
				prefix.append(suffix);
			}
			
			if (options != null) {
				for (int j=0; j<options.size(); j++) {
					// Option ids follow the product code and suffix, each prefixed by "|", in list
					// order.
					prefix.append("|" + options.get(j).getId());
				}
			}
			
			key = prefix.toString();
		}
        return key;
    }
	
	
}
