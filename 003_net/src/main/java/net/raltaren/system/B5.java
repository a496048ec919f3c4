/*
 * Extends B4 with the same "PB0301" handling as B3: adding the option passes it to existing
 * children, appends two C5 bars and changes the appearance of part 2, and removing it reverses
 * this. OptionKD options go to B4's panel and geometry logic. Shape names use a five-digit flag
 * code and a fixed part-2 name. Name and key follow B4's layout with this type's own codes, and
 * instances are built and restored at level 3.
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
	private static final long serialVersionUID = 0l;
	protected int defaultLevel2 = 3; // level 3

	/**
	 * Public no-argument form that Externalizable needs; builds no graph.
	 */
	public B5() {
		super();
	}

	public B5(float x, float y, int vi) {
		width = x;
		depth = y;
		appearanceId = vi;
		// B4's initGraph override also builds the option panel here; unlike B4's sizing
		// constructor, locked is not set.
		initGraph(defaultLevel2);
	}

	@Override
	public void addOption(Option o, CompoundEdit undoInfo) {
		if (o instanceof OptionKD) {
			super.addOption(o, undoInfo);
		} else if (o.getCode().equals("PB0301")) {
			if (options == null) {
				options = new ArrayList();
			}
			// The contains check stops a repeated add from adding more bars.
			if (! options.contains(o)) {
				options.add(o);
				refreshAppearance();
				// pass the option on to the children
				if (subGroup != null) {
					// Children are visited before the bars are appended, so this loop never
					// reaches the new C5 bars.
					Iterator it = subGroup.getAllChildren();
					while (it.hasNext()) {
						C child = (C) it.next();
						child.addOption(o, undoInfo);
					}
				}
				super.addOption(o, undoInfo);
				// one bar marked dirty, one bar carrying the option
				C5 p_cf = new C5(width, 51f, 2561);
				p_cf.setDirty(true);
				addC(p_cf, null);
				p_cf = new C5(width, 51f, 2561);
				p_cf.addOption(o, null);
				addC(p_cf, null);
			}
		}
	}

	@Override
	public void removeOption(Option o, CompoundEdit undoInfo) {
		if (o instanceof OptionKD) {
			super.removeOption(o, undoInfo);
		} else if (o.getCode().equals("PB0301")) {
			if (options != null) {
				for (int i = 0; i < options.size(); i++) {
					Option q = (Option) options.get(i);
					// Only the first equal entry is handled; the return ends the index loop after
					// the list changes.
					if (q.equals(o)) {
						options.remove(q);
						// take the option off the children and drop the added bars
						if (subGroup != null) {
							C p_cf = null;
							Boolean found = null;
							Iterator it = subGroup.getAllChildren();
							while (it.hasNext()) {
								p_cf = (C) it.next();
								p_cf.removeOption(o, undoInfo);
								// Every C5 child is dropped, including any not added by addOption.
								if (p_cf instanceof C5) {
									removeC(p_cf, null);
								}
							}
						}
						refreshAppearance();
						super.removeOption(o, undoInfo);
						return;
					}
				}
			}
		}
	}

	@Override
	public void refreshAppearance() {
		// Part 2 uses 2561 unless some listed option has code "PB0301", in which case it uses
		// 2577.
		int vi = 2561;
		if (options != null) {
			for (int i = 0; i < options.size(); i++) {
				Option o = (Option) options.get(i);
				if (o.getCode().equals("PB0301")) {
					vi = 2577;
				}
			}
		}
		String filePart = getShapeName(0);
		shapes[0].setAppearance(Appearances.getAppearance(filePart, appearanceId));
		shapes[1].setAppearance(Appearances.defaultAppearance);
		shapes[2].setAppearance(Appearances.getAppearance(filePart, vi));
	}

	@Override
	public String getShapeName(int partIdx) {
		if (partIdx == 2) {
			return "B5_2";
		}
		String filePart = null;
		int flag = getOptionFlags();
		if (flag == 0) {
			filePart = "B5";
		} else {
			// Flag 5 gives "B5KD00101", and part 1 then gives "B5KD00101_1".
			filePart = "B5KD" + String.format("%5s", 
					Integer.toBinaryString(flag)).replace(' ', '0');
		}
		if (partIdx > 0) {
			filePart += ("_" + partIdx);
		}
		return filePart;
	}

	public static boolean isHeightAllowed(float h, int mask) {
		// Example: mask 0x10 with h 900 is true, with h 400 false; mask 0x1000 accepts any height.
		if ((mask & 0x10) != 0) {
			if (h == 360 | h == 450 | h == 540 | h == 630 
					| h == 720 | h == 810 | h == 900) {
				return true;
			}
		} else {
			if ((mask & 0x100) != 0) {
				return true;
			}
			if ((mask & 0x1000) != 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getLocalizedName(Locale loc) {
		if (cachedHash == null) {
			ResourceBundle bundle = ResourceBundle.getBundle("AT", loc);
			StringBuilder hash = new StringBuilder();
			try {
				// Gives "TYPE.B5", "FHLIV", width, depth twice and the material; on a missing key
				// the partial text is cached.
				hash.append(bundle.getString("TYPE.B5"));
				hash.append('-');
				hash.append("FHLIV");
				hash.append('-');
				hash.append((int) width);
				hash.append('/');
				hash.append((int) depth);
				hash.append('/');
				hash.append((int) depth);
				hash.append('-');
	            hash.append(bundle.getString("MATERIAL." + System180.getMaterialCode(appearanceId)));
	            if (suffix != null) {
	                hash.append('-');
	                hash.append(bundle.getString("SUFFIX." + suffix));
	            }
			} catch (MissingResourceException e) {
			}
			cachedHash = hash.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			// "B5", padded width, padded depth twice, the material code and any suffix.
			StringBuilder key = new StringBuilder("B5");
			key.append(padToFourDigits(width));
			key.append(padToFourDigits(depth));
			key.append(padToFourDigits(depth));
			key.append(System180.getMaterialCode(appearanceId));
            if (suffix != null) {
            		key.append(suffix);
            }
			cachedKey = key.toString();
		}
		return cachedKey;
	}

	@Override
	protected void restoreState(HashMap map, int unused) {
		// B4 takes max(3, 2) = 3, restores, then pushes the option flags to the panel.
		super.restoreState(map, defaultLevel2);
	}
}
