/*
 * Extends B2 with handling for options coded "PB0301": adding one passes it to existing children,
 * appends four C5 bars and changes the appearance of shape part 2, and removing it reverses those
 * steps. OptionKD options go straight to the parent. The parts take their appearance files from
 * getShapeName(0), and the option list decides the value used for part 2. The display name and
 * base key are built once and kept in cachedHash and cachedKey. The extended flag set by
 * applyStyle is saved by collectState and read back by restoreState under key 165.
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
	private static final long serialVersionUID = 0l;
	/**
	 * Level given to initGraph by the sizing constructor and to the parent by restoreState,
	 * whatever level the caller passes.
	 */
	protected int level2 = 3; // level 3
	protected boolean extended;

	/**
	 * Builds no graph; Externalizable needs this public no-argument form to read an instance back.
	 */
	public B3() {
	}

	public B3(float x, float y, int vi) {
		locked = true;
		width = x;
		depth = y;
		appearanceId = vi;
		initGraph(level2);
	}

	@Override
	public void addOption(Option o, CompoundEdit undoInfo) {
		if (o instanceof OptionKD) {
			super.addOption(o, undoInfo);
		} else if (o.getCode().equals("PB0301")) {
			if (options == null) {
				options = new ArrayList();
			}
			// The contains check stops a repeated add of the same option from adding four more
			// bars.
			if (! options.contains(o)) {
				options.add(o);
				refreshAppearance();
				// pass the option on to the children
				if (subGroup != null) {
					// Children are visited before the bars are appended, so this loop never
					// reaches the new C5 bars; two of them receive the option directly below.
					Iterator it = subGroup.getAllChildren();
					while (it.hasNext()) {
						C child = (C) it.next();
						child.addOption(o, undoInfo);
					}
				}
				super.addOption(o, undoInfo);
				// two bars marked dirty, two bars carrying the option
				C5 p_cf = new C5(width, 33f, 2561);
				p_cf.setDirty(true);
				addC(p_cf, null);
				p_cf = new C5(width, 33f, 2561);
				p_cf.setDirty(true);
				addC(p_cf, null);
				p_cf = new C5(width, 33f, 2561);
				p_cf.addOption(o, null);
				addC(p_cf, null);
				p_cf = new C5(width, 33f, 2561);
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
					// Only the first equal entry is handled; the return below ends the index loop
					// once the list has changed.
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
								// Every C5 child is dropped, not only the bars added by addOption,
								// and every child is sent removeOption whether or not it holds the
								// option.
								if (p_cf instanceof C5) {
									removeC(p_cf, null);
								}
							}
						}
						// Runs after the list change, so part 2 goes back to 2561 unless another
						// "PB0301" entry is still listed.
						refreshAppearance();
						super.removeOption(o, undoInfo);
						return;
					}
				}
			}
		}
	}

	/**
	 * Configures the parent with the style string, marks the item extended and adds a C3 in this
	 * item's slot, recorded in undoInfo.
	 */
	public void applyStyle(String sDrawer, CompoundEdit undoInfo) {
		super.configure(sDrawer, undoInfo);
		extended = true;
		C3 p = new C3(); 
		p.setSlot(slot);
		addC(p, undoInfo);
	}

	@Override
	public void refreshAppearance() {
		// Part 2 uses 2561 by default and 2577 once any listed option has code "PB0301"; shapes
		// must hold at least three entries.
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
	public void setAppearance(int vi, int mask, CompoundEdit undoInfo) {
		// with bit 1 of the mask set, the change needs bit 2 and a value in bits 6
		if ((mask & 0x1) == 1) {
			if ((mask & 2) == 0 || (vi & 6) == 0) {
				return;
			}
		}		
		// Example: mask 1 returns early; mask 3 with vi 4 reaches the parent; mask 3 with vi 1
		// returns. Masks with bit 0 clear, such as 2, always reach the parent.
		super.setAppearance(vi, mask, undoInfo);
	}

	@Override
	public String getShapeName(int partIdx) {
		if (partIdx == 2) {
			return "B3_2";
		}
		String filePart = null;
		int flag = getOptionFlags();
		if (flag == 0) {
			filePart = "B3";
		} else {
			// Flags become a three-digit binary code: flag 1 gives "B3KD001", flag 5 gives
			// "B3KD101", and part 1 then gives "B3KD001_1". %3s only pads, so flags above 7 give
			// longer codes.
			filePart = "B3KD" + String.format("%3s", 
					Integer.toBinaryString(flag)).replace(' ', '0');
		}
		if (partIdx > 0) {
			filePart += ("_" + partIdx);
		}
		return filePart;
	}

	@Override
	public boolean canSelect(float w, int mask) {
		return isHeightAllowed(w, mask);
	}

	public static boolean isHeightAllowed(float h, int mask) {
		// With bit 0x10 only heights 360 to 900 in steps of 90 pass, and bits 0x100 and 0x1000 are
		// not checked. Without it, either of those bits accepts any height. Example: mask 0x110
		// with h 400 is false; mask 0x100 with h 400 is true.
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
		// Built only while cachedHash is null. A missing bundle key ends the build early, and the
		// text built before that key is what gets cached.
		if (cachedHash == null) {
			ResourceBundle bundle = ResourceBundle.getBundle("AT", loc);
			StringBuilder hash = new StringBuilder();
			try {
				hash.append(bundle.getString("TYPE.B3"));
				hash.append('-');
				hash.append("FIV");
				hash.append('-');
				hash.append((int) width);
				hash.append('/');
				hash.append((int) getSizeCode());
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
			// "B3", padded width, padded size code, four underscores, the material code and any
			// suffix.
			StringBuilder key = new StringBuilder("B3");
			key.append(padToFourDigits(width));
			key.append(padToFourDigits(getSizeCode()));
			key.append("____");
			key.append(System180.getMaterialCode(appearanceId));
            if (suffix != null) {
            		key.append(suffix);
            }
			cachedKey = key.toString();
		}
		return cachedKey;
	}

	@Override
	protected HashMap collectState() {
		HashMap map = super.collectState();
		map.put(165, extended);
		return map;
	}

	@Override
	protected void restoreState(HashMap map, int level) {
		Boolean b = (Boolean) map.get(165);
		// A map without key 165 leaves extended as it was.
		if (b != null) {
			extended = b.booleanValue();
		}
		// The parent is restored at level2 (3), not at the level passed in.
		super.restoreState(map, level2);
	}
}
