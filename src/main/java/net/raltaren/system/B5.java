/*
 * A B4 variant that keeps B4's KD controls but handles PB0301, appearance and naming the way B3
 * does. Adding PB0301 stores it, pushes it to existing children and appends two C5 parts 51 high.
 * One of those parts is deductible and the other carries the option. Removing PB0301 strips the
 * option from children and drops every C5 child. The label and key repeat the depth, as in B4, and
 * are cached.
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

public class B5 extends B4 implements Externalizable, SelectionEditor {

	private static final long serialVersionUID = 0L;

	/**
	 * Passed to initGroups by the sized constructor and to B4.restoreState, which raises it to
	 * minLevel if lower.
	 */
	protected int levels = 3;

	public B5() {
		super();
		this.levels = 3;
	}

	/**
	 * Unlike B3 and B4 this constructor leaves locked unset; initGroups with levels also rebuilds
	 * the controls through B4.
	 */
	public B5(float width, float length, int appearanceCode) {
		super();
		this.width = width;
		this.depth = length;
		this.appearanceCode = appearanceCode;
		initGroups(levels);
	}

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
				resetAppearance();
				if (childGroup != null) {
					Iterator iter = childGroup.getAllChildren();
					while (iter.hasNext()) {
						Component2 part = (Component2) iter.next();
						part.addOption(option, edit);
					}
				}
				super.addOption(option, edit);
				Component2 part = new C5(width, 51f, 2561);
				part.setDeductible(true);
				addC(part, null);
				part = new C5(width, 51f, 2561);
				part.addOption(option, null);
				addC(part, null);
			}
		}
	}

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
	public String getNameWithIndex(int index) {
		if (index == 2) {
			return "B5_2";
		}
		int flags = getOptionFlags();
		String family;
		if (flags == 0) {
			family = "B5";
		} else {
			family = Integer.toBinaryString(flags);
			family = String.format("%5s", family).replace(' ', '0');
			family = "B5KD" + family;
		}
		if (index > 0) {
			family = family + "_" + index;
		}
		return family;
	}

	/**
	 * Accepts the same sizes as B3.isValidDimension.
	 */
	public static boolean isValidDimension(float size, int flags) {
		if ((flags & 0x10) != 0) {
			if (size == 360f | size == 450f | size == 540f | size == 630f | size == 720f | size == 810f | size == 900f) {
				return true;
			}
		} else if ((flags & 0x100) != 0) {
			return true;
		} else if ((flags & 0x1000) != 0) {
			return true;
		}
		return false;
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedLabel == null) {
			ResourceBundle labels = ResourceBundle.getBundle("AT", locale);
			StringBuilder buffer = new StringBuilder();
			try {
				buffer.append(labels.getString("TYPE.B5"));
				buffer.append('-');
				buffer.append("FHLIV");
				buffer.append('-');
				buffer.append((int) width);
				buffer.append('/');
				buffer.append((int) depth);
				buffer.append('/');
				buffer.append((int) depth);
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

	@Override
	public String getPrefix() {
		if (key == null) {
			StringBuilder buffer = new StringBuilder("B5");
			buffer.append(padToFourDigits(width));
			buffer.append(padToFourDigits(depth));
			buffer.append(padToFourDigits(depth));
			buffer.append(System180.getProductCode(appearanceCode));
			if (suffix != null) {
				buffer.append(suffix);
			}
			key = buffer.toString();
		}
		return key;
	}

	@Override
	protected void restoreState(HashMap map, int level) {
		super.restoreState(map, levels);
	}
}
