/*
 * Models a part whose mesh is picked by width and then stretched along z, and which carries
 * OptionTX adjustment options. addOptionsForSize seeds these options from two displacements. Each
 * kind 0 option also gets an XKTX handle child, and removeOption drops that handle again by
 * matching index. setOptionTX swaps an option for a new command of the same kind and index and
 * records the swap as a single reflective undo edit. The label and key are cached until an option
 * change clears them, and adjustOption is saved and restored through the state map under key 165.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.Point3f;

public class XTA extends Component2 implements Externalizable, TX {
	private static final long serialVersionUID = 0L;
	
	/**
	 * Used for initGroups and as the lower bound for the variant in restoreState.
	 */
	protected int variant = 2;
	
	/**
	 * Only carried through the state map, under key 165.
	 */
	OptionTA adjustOption;
	
	public XTA() {
	}
	
	public XTA(float newWidth, float newDepth) {
		width = newWidth;
		depth = newDepth;
		appearanceCode = 2577;
		
		// Groups are set up with variant 2 before the geometry for the given width is loaded.
		initGroups(variant);
		refreshAllGeometries();
	}
	
	
	public void onCommand(String command, CompoundEdit edit) {
	}

	
	public void addOptionsForSize(float displacement0, float displacement1, boolean gap, CompoundEdit edit) {
		OptionTX tx = null;
		// Example: displacement0 100 and displacement1 60 give an option built from (0, 0, 4) with
		// value -30 and one from (0, 1, 4) with value 50. A zero displacement skips its option,
		// while the (2, 0, 3) option with value 0 is always added.
		if (displacement0 != 0) {
			float dx = - displacement1 / 2;
			String option = OptionTX.build(0, 0, 4);
			tx = new OptionTX(option, dx);
			addOption(tx, edit);
		}
		
		if (displacement1 != 0) {
			float dx = displacement0 / 2;
			String option = OptionTX.build(0, 1, 4);
			tx = new OptionTX(option, dx);
			addOption(tx, edit);
		}
		
		String option = OptionTX.build(2, 0, 3);
		tx = new OptionTX(option, 0F);
		addOption(tx, edit);
	}
	
	
	@Override
	public void setOptionTX(String option, CompoundEdit edit) {
		Option[] options = getOptions();
		
		// Find matching new option and replace it from the list
		String oldCommand = null;
		for (int j=0; j<options.length; j++) {
			if (options[j] instanceof OptionTX) {
				int kind = ((OptionTX) options[j]).kind;
				int index = ((OptionTX) options[j]).index;
				// A match needs the same kind and index as the new command. An identical command
				// counts as no change and leaves oldCommand null, so the method returns without
				// effect.
				if (kind == OptionTX.kindOf(option) && index == OptionTX.indexOf(option)) {
					String oldOption = ((OptionTX) options[j]).getCommand();
					if (! option.equals(oldOption)) {
						oldCommand = oldOption;
						
						removeOption(options[j], null);
						// Kind 0 keeps the old value, kinds 1 and 2 restart at 0, and any other
						// kind is removed without a replacement. options[j] still refers to the
						// removed entry, so its value can be read. The inner calls get a null
						// edit, so they are not recorded separately.
						if (kind == 0) {
							OptionTX tx = new OptionTX(option, ((OptionTX) options[j]).value);
							addOption(tx, null);
							break;
						}
						else if (kind == 1 | kind == 2) {
							OptionTX tx = new OptionTX(option, 0F);
							addOption(tx, null);
						}
						break;
					}
				}
			}
		}
		
		// No option replaced
		if (oldCommand == null) {
			return;
		}
				
		// Only calls made with a null edit send the command to AppearanceFactory; the undo and
		// redo argument arrays below also carry a null edit.
		if (edit == null) {
			AppearanceFactory.sendCommand(option);
		}
				
		if (edit != null) {
			try {
				Class[] argc = {String.class, CompoundEdit.class};
				Object[] undo = {oldCommand, null};
				Object[] redo = {option, null};
				// getMethod finds setOptionTX because it is public. If the lookup fails, the trace
				// is printed and no undo step is recorded, but the swap stays applied.
				Method method = this.getClass().getMethod("setOptionTX", argc);
				
				edit.addEdit(new MethodInvocationEdit(this, method, undo, redo));
			}
			catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	@Override
	public void addOption(Option option, CompoundEdit edit) {
		if (option instanceof OptionTX) {
			if (options == null) {
				options = new ArrayList();
			}
			
			// A duplicate is not stored again and neither clears the caches nor reaches super.
			if (! options.contains(option)) {
				options.add(option);
				
				// Reset original label
				key = null;
				cachedLabel = null;
				
				super.addOption(option, edit);
			}
			
			if (((OptionTX) option).kind == 0) {
				XKTX handle = new XKTX((OptionTX) option, ((OptionTX) option).level, depth);
				// The handle sits at y = -150 with z set to the option's value, and is marked as
				// not individual.
				handle.setTranslation(0, -150F, ((OptionTX) option).value);
				handle.individual = false;
				
				addC(handle, edit);
			}
		}
	}
	
	
	@Override
	public void removeOption(Option option, CompoundEdit edit) {
		if (option instanceof OptionTX && options != null) {
			
			for (int j=0; j<options.size(); j++) {
				Option testOption = options.get(j);
				if (testOption.equals(option)) {
					options.remove(testOption);
					resetAppearance();
					
					// Reset original label
					key = null;
					cachedLabel = null;
				}
			}
			
			super.removeOption(option, edit);
			
			// Handles whose getMasterIndex equals the option's index are removed with a null edit.
			if (((OptionTX) option).kind == 0) {
				Iterator iter = childGroup.getAllChildren();
				
				while (iter.hasNext()) {
					Object node = iter.next();
					if (node instanceof XKTX) {
						if (((OptionTX) option).index == ((XKTX) node).getMasterIndex()) {
							removeC((Component2) node, null);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Set default appearance
	 */
	@Override
	public void resetAppearance() {
		shapes[0].setAppearance(AppearanceFactory.BACK_APPEARANCE);
	}
	
	
	/**
	 * Set appearance to shapes.
	 * 
	 * @param newAppearanceCode
	 * @param changeFlags
	 * @param edit
	 */
	@Override
	public void setAppearance(int newAppearanceCode, int changeFlags, CompoundEdit edit) {
		// Flags with bit 0 set are ignored unless they also have bit 2 set and the code has bit
		// 0 set. Example: flags 0x05 with code 0x01 pass, flags 0x01 never do.
		if ((changeFlags & 0x01) == 1 & ((changeFlags & 0x04) == 0 | (newAppearanceCode & 0x01) == 0)) {
			return;
		}
		super.setAppearance(newAppearanceCode, changeFlags, edit);
	}
	
	
	/**
	 * Set coordinates of mesh(GeometryArray), if required.
	 */
	@Override
	public void applyCoordinateList(ArrayList coordinates, int modelIndex) {
		float dz = 0;
		// Example: width 600 uses the 540 base, so dz = 30; width 900 uses the 810 base, so dz =
		// 45. The same 810 threshold picks the mesh in refreshAllGeometries.
		if (width < 810F) {
			dz = (width - 540F) * 0.5F;
		}
		else {
			dz = (width - 810F) * 0.5F;
		}

		for (int j=0; j<coordinates.size(); j++) {
			Point3f coord = (Point3f) coordinates.get(j);
			if (dz != 0) {
				// Points with z > 0 move by +dz and all others, z = 0 included, by -dz. So width
				// 600 grows the part by 60 along z.
				coord.z += (coord.z > 0F) ? dz : - dz;
			}
		}
	}
	
	
	@Override
	public int getGeometryFlags(int shapeIndex) {
		// Every shape index reports geometry flags 1.
		return 1;
	}
	
	
	/**
	 * Load the geometries for the current width.
	 */
	@Override
	public void refreshAllGeometries() {
		// The main mesh and its "_1" companion both come from the 540 set or the 810 set, switched
		// at width 810.
		shapes[0].setGeometry(AppearanceFactory.loadGeometry((width < 810F ? "XTA_540" : "XTA_810"), 1, this));
		shapes[0].addGeometry(AppearanceFactory.loadGeometry((width < 810F ? "XTA_540_1" : "XTA_810_1"), 1, this));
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
				label.append(bundle.getString("TYPE.XTA"));
				
				label.append(' ');
				int integer = (int) width;
				label.append(integer);
				// A non-integer width gets one truncated decimal, so 812.57 prints as 812.5.
				if (width != (float) integer) {
					label.append('.');
					int decimal = ((int) (width * 10) - (integer * 10));
					label.append(decimal);
				}
				
				label.append('/');
				integer = (int) depth;
				label.append(integer);
				if (depth != (float) integer) {
					label.append('.');
					// Math.abs keeps a negative depth from printing a second minus sign: -12.5
					// prints as -12.5.
					int decimal = Math.abs((int) (depth * 10) - (integer * 10));
					label.append(decimal);
				}
				
				label.append('-');
				label.append(bundle.getString("MATERIAL." + System180.getProductCode(appearanceCode)));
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
			// Key layout: XKTW21, the padded width and depth, underscores up to 14 via
			// padUnderscores, the product code, then the suffix when set.
			StringBuilder prefix = new StringBuilder("XKTW21");
			prefix.append(padToFourDigits(width));
			prefix.append(padToFourDigits(depth));
			padUnderscores(prefix, 14);
			prefix.append(System180.getProductCode(appearanceCode));
			if (suffix != null) {
				prefix.append(suffix);
			}
			key = prefix.toString();
		}
        return key;
    }
	
	
	@Override
	protected HashMap getStateMap() {
		HashMap stateMap = super.getStateMap();
		
		// adjustOption is stored even when null.
		stateMap.put(165, adjustOption);
		
		return stateMap;
	}
	
	
	/**
	 * Restore state of this object
	 * 
	 * @param map
	 * @param variant
	 */
	@Override
	protected void restoreState(HashMap map, int variant) {
		Object obj = map.get(165);
		if (obj instanceof OptionTA) {
			adjustOption = (OptionTA) obj;
		}
		// The variant passed on is never below this.variant, which starts at 2.
		super.restoreState(map, Math.max(variant, this.variant));
	}
	
	
}
