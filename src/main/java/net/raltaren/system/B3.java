/*
 * A B2 subtype that handles the "PB0301" option itself and hands KD options to the superclass. It
 * also builds its display name and product key from its size and option flags. Adding PB0301
 * stores it, pushes it to each existing child and appends four C5 parts; removing it strips the
 * option from children and drops every C5 child. The name that getNameWithIndex builds from the
 * option flags picks the appearance family that resetAppearance uses for shapes 0 and 2. The label
 * and key are computed once and then cached in cachedLabel and key.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class B3 extends B2 implements Externalizable, SelectionEditor {

	private static final long serialVersionUID = 0L;

	/**
	 * Level passed to initGroups by the sized constructor; restoreState passes this field to the
	 * superclass in place of its version argument.
	 */
	protected int level = 3;
	
	/**
	 * Set by addFrame and stored under key 165 by getStateMap, so it survives a save and restore.
	 */
	protected boolean partitioned;

	public B3() {
		super();
		this.level = 3;
	}

	/**
	 * Builds a locked unit with length stored as depth; initGroups runs only after width, depth
	 * and appearanceCode are assigned.
	 */
	public B3(float width, float length, int appearanceCode) {
		super();
		this.level = 3;
		this.locked = true;
		this.width = width;
		this.depth = length;
		this.appearanceCode = appearanceCode;
		initGroups(level);
	}

	/**
	 * KD options go straight to the superclass, and any option other than PB0301 is ignored. A
	 * PB0301 already in options is skipped, so a repeated call adds no second set of C5 parts.
	 */
	@Override
	public void addOption(Option option, CompoundEdit edit) {
		if (option instanceof OptionKD) {
			super.addOption(option, edit);
		} else if (option.getId().equals("PB0301")) {
			if (options == null) {
				options = new ArrayList();
			}
			if (!options.contains(option)) {
				options.add(option);
				// Runs after the add so resetAppearance finds PB0301 and gives shape 2 code 2577.
				resetAppearance();
				if (childGroup != null) {
					Iterator iter = childGroup.getAllChildren();
					while (iter.hasNext()) {
						Component2 part = (Component2) iter.next();
						part.addOption(option, edit);
					}
				}
				super.addOption(option, edit);
				// The C5 parts are added after the child loop, so they do not get the option from
				// it: the first two are only marked deductible and the last two receive the option
				// directly.
				Component2 part = new C5(width, 33f, 2561);
				part.setDeductible(true);
				addC(part, null);
				part = new C5(width, 33f, 2561);
				part.setDeductible(true);
				addC(part, null);
				part = new C5(width, 33f, 2561);
				part.addOption(option, null);
				addC(part, null);
				part = new C5(width, 33f, 2561);
				part.addOption(option, null);
				addC(part, null);
			}
		}
	}

	/**
	 * On a matching PB0301 this strips the option from each child and removes every C5 child. It
	 * then resets the appearance, which falls back to 2561 once the entry is gone. The return ends
	 * the index loop after the list has been changed.
	 */
	@Override
	public void removeOption(Option option, CompoundEdit edit) {
		if (option instanceof OptionKD) {
			super.removeOption(option, edit);
		} else if (option.getId().equals("PB0301") && options != null) {
			for (int i = 0; i < options.size(); i++) {
				Option item = options.get(i);
				if (item.equals(option)) {
					options.remove(item);
					if (childGroup != null) {
						Component2 part = null;
						Iterator iter = childGroup.getAllChildren();
						while (iter.hasNext()) {
							part = (Component2) iter.next();
							part.removeOption(option, edit);
							if (part instanceof C5) {
								removeC(part, null);
							}
						}
					}
					this.resetAppearance();
					super.removeOption(option, edit);
					return;
				}
			}
		}
	}

	/**
	 * Runs the superclass command for the family, then marks the unit partitioned, fixes its
	 * height at 360 and adds a C3 panel sharing this unit's faces, recorded in the given edit.
	 */
	public void addFrame(String family, CompoundEdit edit) {
		super.applyCommand(family, edit);
		partitioned = true;
		this.height = 360f;
		C3 panel = new C3();
		panel.setFaces(faces);
		addC(panel, edit);
	}

	/**
	 * Shape 2 gets code 2577 when any PB0301 is in options and 2561 otherwise, while shape 0 keeps
	 * the unit's own appearanceCode. Both lookups use the family from getNameWithIndex(0), so the
	 * option flags also choose the appearance set. At least three shapes must exist.
	 */
	@Override
	public void resetAppearance() {
		int code = 2561;
		if (options != null) {
			for (int i = 0; i < options.size(); i++) {
				Option option = options.get(i);
				if (option.getId().equals("PB0301")) {
					code = 2577;
				}
			}
		}
		String family = getNameWithIndex(0);
		shapes[0].setAppearance(AppearanceFactory.getAppearance(family, this.appearanceCode));
		shapes[1].setAppearance(AppearanceFactory.baseAppearance);
		shapes[2].setAppearance(AppearanceFactory.getAppearance(family, code));
	}

	@Override
	public void setAppearance(int code, int flags, CompoundEdit edit) {
		// The request is ignored when bit 1 is set, unless bit 2 is also set and code has bit 2
		// or 4. For example, flags 3 with code 4 passes, while flags 1, or flags 3 with code
		// 1, returns here.
		if ((flags & 1) == 1 && ((flags & 2) == 0 || (code & (2 | 4)) == 0x0)) {
			return;
		}
		super.setAppearance(code, flags, edit);
	}

	/**
	 * Index 2 returns "B3_2" whatever the options are. Otherwise the flags are written in binary
	 * and padded with zeros to three digits: flags 5 gives "B3KD101", index 1 then gives
	 * "B3KD101_1", and flags 0 gives "B3". Flags above 7 give more than three digits, since %3s
	 * only pads.
	 */
	@Override
	public String getNameWithIndex(int index) {
		if (index == 2) {
			return "B3_2";
		}
		int flags = getOptionFlags();
		String family;
		if (flags == 0) {
			family = "B3";
		} else {
			family = Integer.toBinaryString(flags);
			family = String.format("%3s", family).replace(' ', '0');
			family = "B3KD" + family;
		}
		if (index > 0) {
			family = family + "_" + index;
		}
		return family;
	}

	/**
	 * Delegates to the static check, testing the offset as a length.
	 */
	@Override
	public boolean canRotate(float offset, int flags) {
		return isValidDimension(offset, flags);
	}

	/**
	 * With bit 0x10 set, only the seven lengths from 360 to 900 in steps of 90 pass. Without it,
	 * 0x100 or 0x1000 accepts any length, and with none of these bits every length fails. Flags
	 * 0x110 with length 400 therefore returns false.
	 */
	public static boolean isValidDimension(float length, int flags) {
		if ((flags & 0x10) != 0) {
			if (length == 360f | length == 450f | length == 540f | length == 630f | length == 720f | length == 810f
					| length == 900f) {
				return true;
			}
		} else if ((flags & 0x100) != 0) {
			return true;
		} else if ((flags & 0x1000) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * The label is built once and then returned for any locale. If a resource key is missing, the
	 * text appended up to that point is still cached; a missing MATERIAL entry leaves a label
	 * ending in '-'. Width and depth are truncated to whole numbers.
	 */
	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedLabel == null) {
			ResourceBundle labels = ResourceBundle.getBundle("AT", locale);
			StringBuilder buffer = new StringBuilder();
			try {
				buffer.append(labels.getString("TYPE.B3"));
				buffer.append('-');
				buffer.append("FIV");
				buffer.append('-');
				buffer.append((int) width);
				buffer.append('/');
				buffer.append((int) getEffectiveDepth());
				buffer.append('-');
				buffer.append(labels.getString("MATERIAL." + System180.getProductCode(appearanceCode)));
				if (suffix != null) {
					buffer.append('-');
					buffer.append(labels.getString("SUFFIX." + suffix));
				}
			} catch (MissingResourceException ignore) {
			}
			cachedLabel = buffer.toString();
		}
		return cachedLabel;
	}

	/**
	 * Built once: "B3", padded width and effective depth, four underscores, the product code for
	 * appearanceCode, then any suffix.
	 */
	@Override
	public String getPrefix() {
		if (key == null) {
			StringBuilder buffer = new StringBuilder("B3");
			buffer.append(padToFourDigits(width));
			buffer.append(padToFourDigits(getEffectiveDepth()));
			buffer.append("____");
			buffer.append(System180.getProductCode(appearanceCode));
			if (suffix != null) {
				buffer.append(suffix);
			}
			key = buffer.toString();
		}
		return key;
	}

	@Override
	protected HashMap getStateMap() {
		HashMap map = super.getStateMap();
		map.put(165, partitioned);
		return map;
	}

	/**
	 * A missing key 165 leaves partitioned unchanged.
	 */
	@Override
	protected void restoreState(HashMap map, int version) {
		Boolean b = (Boolean) map.get(165);
		if (b != null) {
			partitioned = b.booleanValue();
		}
		super.restoreState(map, level);
	}
}
