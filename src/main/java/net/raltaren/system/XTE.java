/*
 * Models a component whose geometry, appearance, label and key all follow its width and depth, and
 * which keeps a list of OptionTX entries that it adds, swaps and removes. onCommand picks options
 * from the width alone and passes them through addOptionsForSize to addOption. Kind-0 options also
 * attach an XKTX child, which removeOption later finds again by master index. key and cachedLabel
 * are filled lazily by getPrefix and getLocalizedName; adding a new option or removing a listed
 * one clears both so they rebuild. setOptionTX records undo and redo as reflective calls back into
 * itself with a null edit.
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

public class XTE extends Component2 implements Externalizable, TX {
	private static final long serialVersionUID = 0L;
	
	/**
	 * Passed to initGroups, and used by restoreState as the lowest variant a restored state may
	 * have.
	 */
	protected int variant = 1;
	
	/**
	 * Saved in the state map under key 165 and read back only when the stored value is an
	 * OptionTA.
	 */
	OptionTA adjustOption;
	
	public XTE() {
	}
	
	/**
	 * Width and depth must be set before initGroups and refreshAllGeometries, since the geometry
	 * name and the coordinate stretch both read width.
	 */
	public XTE(float newWidth, float newDepth) {
		width = newWidth;
		depth = newDepth;
		appearanceCode = 2577;
		
		initGroups(variant);
		refreshAllGeometries();
		resetAppearance();
	}
	
	
	/**
	 * The command string is not read; only these seven exact widths add options, and any other
	 * width adds nothing.
	 */
	public void onCommand(String command, CompoundEdit edit) {
		if (width == 450 | width == 540 | width == 630) {
			addOptionsForSize(263, 0, true, edit);
		}
		else if (width == 720 | width == 810 | width == 900 | width == 990) {
			addOptionsForSize(263, 263, true, edit);
		}
	}

	
	/**
	 * Each nonzero displacement adds one kind-0 option placed at half the other displacement,
	 * negated for index 0. A kind-2 option at 0 is then always added, and gap is not read. With
	 * (263, 263) the options sit at -131.5 and 131.5; with (263, 0) only index 0 is added, at 0.
	 */
	public void addOptionsForSize(float displacement0, float displacement1, boolean gap, CompoundEdit edit) {
		OptionTX tx = null;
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
		// Matches on the kind and index parsed from the new command. Only the first match whose
		// command differs is replaced, and the loop then ends.
		for (int j=0; j<options.length; j++) {
			if (options[j] instanceof OptionTX) {
				int kind = ((OptionTX) options[j]).kind;
				int index = ((OptionTX) options[j]).index;
				if (kind == OptionTX.kindOf(option) && index == OptionTX.indexOf(option)) {
					String oldOption = ((OptionTX) options[j]).getCommand();
					if (! option.equals(oldOption)) {
						oldCommand = oldOption;
						
						// The null edit keeps the swap itself out of the record; the change is
						// recorded once, below.
						removeOption(options[j], null);
						if (kind == 0) {
							// Kind 0 keeps the old option's value, so its position survives the
							// swap. Kinds 1 and 2 restart at 0, and any other kind is removed
							// without a replacement.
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
			// When the command is already present, or no option has its kind and index, nothing
			// changes and nothing is recorded.
			return;
		}
				
		if (edit == null) {
			// Undo and redo replays also pass a null edit, so each replay sends its command here
			// as well.
			AppearanceFactory.sendCommand(option);
		}
				
		if (edit != null) {
			try {
				Class[] argc = {String.class, CompoundEdit.class};
				Object[] undo = {oldCommand, null};
				Object[] redo = {option, null};
				// Undo and redo call this method by reflection with the old or new command and a
				// null edit, so a replay swaps the option but records nothing further.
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
		// Options that are not OptionTX are ignored. An option that is already listed is not added
		// twice, but the kind-0 child step below still runs for it.
		if (option instanceof OptionTX) {
			if (options == null) {
				options = new ArrayList();
			}
			
			if (! options.contains(option)) {
				options.add(option);
				
				// Reset original label
				key = null;
				cachedLabel = null;
				
				super.addOption(option, edit);
			}
			
			if (((OptionTX) option).kind == 0) {
				XKTX handle = new XKTX((OptionTX) option, ((OptionTX) option).level, depth);
				// Sets the child's z to the option's value and its y to -34.5.
				handle.setTranslation(0, - 69F / 2, ((OptionTX) option).value);
				handle.individual = false;
				
				addC(handle, edit);
			}
		}
	}
	
	
	@Override
	public void removeOption(Option option, CompoundEdit edit) {
		if (option instanceof OptionTX && options != null) {
			
			// Each entry equal to the option is removed, and each removal resets the appearance
			// and both cached strings.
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
			
			// The superclass is called even when no entry matched.
			super.removeOption(option, edit);
			
			if (((OptionTX) option).kind == 0) {
				// Each kind-0 option owns XKTX children whose master index equals the option's
				// index; they are removed here without recording an edit.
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
	 * @param target
	 * @param appearanceCode
	 * @param edit
	 */
	@Override
	public void setAppearance(int target, int appearanceCode, CompoundEdit edit) {
		// Returns early when bit 0 of the code is set and either bit 2 of the code or bit 0 of the
		// target is clear. Code 5 with target 1 passes through, while code 1 returns for any
		// target.
		if ((appearanceCode & 0x01) == 1 & ((appearanceCode & 0x04) == 0 | (target & 0x01) == 0)) {
			return;
		}
		super.setAppearance(target, appearanceCode, edit);
	}
	
	
	/**
	 * Set coordinates of mesh(GeometryArray), if required.
	 */
	@Override
	public void applyCoordinateList(ArrayList coordinates, int modelIndex) {
		// Stretches the mesh in z by half of the width beyond its base model, which is 450 below
		// width 720 and 720 from there up. Width 540 gives dz 45 and referZ 140, so points past z
		// 140 move by +45 and points below -140 move by -45. Points in between stay put, and
		// widths 450 and 720 change nothing.
		float dz = 0;
		if (width < 720F) {
			dz = (width - 450F) * 0.5F;
		}
		else {
			dz = (width - 720F) * 0.5F;
		}
		
		int referZ = (width < 720F ? 140 : 280);

		for (int j=0; j<coordinates.size(); j++) {
			Point3f coord = (Point3f) coordinates.get(j);
			if (dz != 0) {
				if (coord.z > referZ) {
					coord.z += dz;
				}
				else if (coord.z < - referZ) {
					coord.z += - dz;
				}
			}
		}
	}
	
	
	@Override
	public int getGeometryFlags(int shapeIndex) {
		return 1;
	}
	
	
	/**
	 * Geometry name for the current width
	 */
	@Override
	public String getNameWithIndex(int shapeIndex) {
		// Uses the same 720 cutoff as applyCoordinateList, which stretches the chosen model from
		// its base width.
		return (width < 720F ? "XTE_450" : "XTE_720");
	}
	
	
	/**
	 * Load the geometry for the current width.
	 */
	@Override
	public void refreshAllGeometries() {
		shapes[0].setGeometry(AppearanceFactory.loadGeometry(getNameWithIndex(0), 1, this));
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
				label.append(bundle.getString("TYPE.XTE"));
				
				label.append(' ');
				// Writes the width and then the depth, each with at most one truncated decimal
				// digit. For example, width 450.25 prints as 450.2 and depth 600 prints as 600.
				int integer = (int) width;
				label.append(integer);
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
					int decimal = Math.abs((int) (depth * 10) - (integer * 10));
					label.append(decimal);
				}
				
				label.append('-');
				label.append(bundle.getString("MATERIAL." + System180.getProductCode(appearanceCode)));
			}
			catch (MissingResourceException e) {
			}
			
            // If a resource is missing, the text built up to that point is cached just as a full
            // label would be.
            cachedLabel = label.toString();
        }
        return cachedLabel;
    }
	
	
	/**
	 * Returns SKU Key -- "PREFIX"
	 */
    @Override
	public String getPrefix() {
		// Builds "XTE_", then width and depth each passed through padToFourDigits, then
		// padUnderscores with 14, then the product code and any suffix. The result stays cached in
		// key until an option change clears it.
		if (key == null) {
			StringBuilder prefix = new StringBuilder("XTE_");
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
		// A restored state never drops below this object's own variant.
		super.restoreState(map, Math.max(variant, this.variant));
	}
	
	
}
