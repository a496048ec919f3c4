/*
 * A C subclass that carries a three-slot switch panel of OptionKD values and turns switch changes
 * into KDA child parts. The panel is built by initGraph through clearSelection. setSelectedIndex
 * sets its selection mask. selectCM toggles one slot, adds or removes the matching KDA children,
 * and passes the slot's option to addOption or removeOption. OptionKD entries kept in the options
 * list trigger a geometry rebuild and feed getOptionFlags, which drives the shape file name and,
 * after restoreState, the panel's mask. onList moves point lists by offsets derived from width and
 * depth.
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

import org.jogamp.vecmath.Point3f;

public class B4 extends C implements Externalizable, SelectionEditor {
	private static final long serialVersionUID = 0l;
	/**
	 * Level used by the sizing constructor; restoreState never uses a lower one.
	 */
	protected int defaultLevel = 2; // level 2
	/**
	 * Set by clearSelection; setSelectedIndex, selectCM and restoreState read it, so initGraph
	 * must have run before they are called.
	 */
	protected OptionSwitchGroup optionPanel;

	public B4() {
	}

	public B4(float x, float y, int vi) {
		locked = true;
		width = x;
		depth = y;
		appearanceId = vi;
		initGraph(defaultLevel);
	}

	@Override
	protected void initGraph(int level) {
		super.initGraph(level);
		// Runs after the parent's graph setup, so every newly built graph gets a fresh panel.
		clearSelection();
	}

	public void addSections(String name, CompoundEdit ubi) {
		rebuildGeometry();
		// Four C2 sections when depth is below S2.maxSize, otherwise eight, each in this item's
		// slot and recorded in ubi.
		int n = (depth < S2.maxSize) ? 4 : 8;
		C2 p_cf = null;
		for (int i = 0; i < n; i++) {
			p_cf = new C2(5f, 0f, 16f);
			p_cf.setSlot(slot);
			addC(p_cf, ubi);
		}
	}

	@Override
	public void clearSelection() {
		// Each call creates and attaches a new panel; slots 0, 1 and 2 receive OptionKD values 1,
		// 2 and 4, each with its own shape.
		optionPanel = new OptionSwitchGroup(3, width, depth);
		shapeGroup.addChild(optionPanel);
		OptionKD opt = new OptionKD(1, 1, 0, 0, 0);
		optionPanel.placeOptionWithGeometry(0, opt, 
				Appearances.createShape("CMB400001", 7, this));
		opt = new OptionKD(2, 2, 0, 0, 0);
		optionPanel.placeOptionWithGeometry(1, opt, 
				Appearances.createShape("CMB400010", 7, this));
		opt = new OptionKD(4, 4, 0, 0, 0);
		optionPanel.placeOptionWithGeometry(2, opt, 
				Appearances.createShape("CMB400100", 7, this));
	}

	@Override
	public void setSelectedIndex(int flag) {
		// With flag bit 0 set, depth under 340 gives mask 4 (one bit), otherwise mask 7 (bits 1, 2
		// and 4). Without bit 0 the mask is 0.
		if ((flag & 1) != 0) {
			if (depth < 340) {
				optionPanel.setSelectionMask(4);
			} else {
				optionPanel.setSelectionMask(7);
			}
		} else {
			optionPanel.setSelectionMask(0);
		}
	}

	@Override
	public void selectCM(int i, String prefix, CompoundEdit undoInfo) {
		super.selectCM(i, prefix, undoInfo);
		// prefix must not be null; KDA parts are added only when it contains "K".
		boolean pro = prefix.contains("K");
		OptionCM opt = optionPanel.slots[i];
		int units = opt.units;
		float distance = opt.distance;
		float lift = opt.lift;
		// b holds the state before the toggle. When b was set, parts and the option are added;
		// when it was clear, they are removed.
		boolean b = optionPanel.isOptionOn(i);
		// toggle the option
		optionPanel.setOptionSelected(i, ! b);
		if (b) {
			if (pro) {
				if (units == 1) {
					// Example for width 600, depth 600: r is 600, so the part sits at (300, 8,
					// -560.5), turned 180 degrees about y.
					float r = (width + depth) / 2;
					KDA p = new KDA(units, 1);
					p.setRotationDegrees(0, 180, 0);
					p.setTranslation((width / 2), 8f, -(r - 39.5f));
					// Parts receive Appearances.appearanceOption only while the current appearance
					// id is 2577.
					if (Appearances.getCurrentAppearanceId() == 2577) {
						p.addOption(Appearances.appearanceOption, null);
					}
					addC(p, null);
				} else if (units == 2) {
					float r = (width + depth) / 2;
					KDA p = new KDA(units, 1);
					p.setRotationDegrees(0, 270, 0);
					// Same distance as units 1 but along the other axis: for 600 by 600 the part
					// sits at (-560.5, 8, 300), turned 270 degrees.
					p.setTranslation(-(r - 39.5f), 8f, (width / 2));
					if (Appearances.getCurrentAppearanceId() == 2577) {
						p.addOption(Appearances.appearanceOption, null);
					}
					addC(p, null);
				} else if (units == 4) {
					float r = 22.27f;
					// For 600 by 600, d is 489: p sits at (511.27, 8, 466.73) turned -45 degrees,
					// and q at (466.73, 8, 511.27) turned 135. Unit counts other than 1, 2 and 4
					// add no part but still add the option.
					float d = (width + depth) / 2 - 111;
					KDA p = new KDA(units, distance, lift, 1);
					p.setRotationDegrees(0, -45, 0);
					p.setTranslation(d+r, 8f, d-r);
					if (Appearances.getCurrentAppearanceId() == 2577) {
						p.addOption(Appearances.appearanceOption, null);
					}
					addC(p, null);
					KDA q = new KDA(units, distance, lift, 1);
					q.setRotationDegrees(0, 180-45, 0);
					q.setTranslation(d-r, 8f, d+r);
					if (Appearances.getCurrentAppearanceId() == 2577) {
						q.addOption(Appearances.appearanceOption, null);
					}
					addC(q, null);
				}
			}
			addOption(opt, undoInfo);
		} else {
			if (subGroup != null) {
				Iterator it = subGroup.getAllChildren();
				while (it.hasNext()) {
					Object obj = it.next();
					// A KDA child is removed only when its width units, distance and lift exactly
					// equal the slot's values and bit 0 of its height units is set; the floats are
					// compared with ==.
					if (obj instanceof KDA 
							&& ((KDA) obj).widthUnits == units 
							&& (((KDA) obj).heightUnits & 1) != 0
							&& ((KDA) obj).depthOffset == distance 
							&& ((KDA) obj).lift == lift) {
						removeC((KDA) obj, null);
					}
				}
			}
			removeOption(opt, undoInfo);
		}
	}

	@Override
	public void setAppearance(int vi, int mask, CompoundEdit undoInfo) {
		// with bit 1 of the mask set, the change needs bit 2 and a value in bits 6
		if ((mask & 0x1) == 1) {
			if ((mask & 2) == 0 || (vi & 6) == 0) {
				return;
			}
		}		
		super.setAppearance(vi, mask, undoInfo);
	}

	@Override
	public String getShapeName(int partIdx) {
		String filePart = null;
		int flag = getOptionFlags();
		if (flag == 0) {
			filePart = "B4";
		} else {
			filePart = "B4KD" + String.format("%5s", 
					Integer.toBinaryString(flag)).replace(' ', '0');
		}
		if (partIdx > 0) {
			filePart += ("_" + partIdx);
		}
		return filePart;
	}

	// shift each point by an offset chosen from its x and z position
	@Override
	public void onList(ArrayList list, int type) {
		// Example width 600, depth 600: high is -100 and low is 240.
		float high = (depth - width) / 2 - 100;
		float low = (width + depth - 720) / 2;
		Point3f f = null;
		for (int i = 0; i < list.size(); i++) {
			f = (Point3f) list.get(i);
			float dx = 0, dz = 0;
			// Both offsets come from the point's original x and z, because the point changes only
			// after both are set. With 600 by 600, (100, y, 100) becomes (340, y, 340), (0, y, 0)
			// becomes (300, y, 300) and (-300, y, -100) becomes (-540, y, 0). Points are changed
			// in place.
			if (f.z > 65) {
				dz += low;
			} else if (f.z < -35) {
				if (f.x > -200) {
					dz -= low;
				} else {
					dz -= high;
				}
			} else {
				dz += (width/2);
			}
			if (f.x > 65) {
				dx += low;
			} else if (f.x < -35) {
				if (f.z > -200) {
					dx -= low;
				} else {
					dx -= high;
				}
			} else {
				dx += (width/2);
			}
			f.x += dx;
			f.z += dz;
		}
	}

	@Override
	public void addOption(Option o, CompoundEdit undoInfo) {
		if (o instanceof OptionKD) {
			// Each OptionKD is listed once, and geometry is rebuilt before the parent sees it.
			// "PB0301" reaches the parent without being listed here, and other options are
			// ignored.
			if (options == null) {
				options = new ArrayList();
			}
			if (! options.contains(o)) {
				options.add(o);
				rebuildGeometry();
				super.addOption(o, undoInfo);
			}
		} else if (o.getCode().equals("PB0301")) { 
			super.addOption(o, undoInfo);
		}
	}

	@Override
	public void removeOption(Option o, CompoundEdit undoInfo) {
		if (o instanceof OptionKD) {
			if (options != null) {
				for (int i = 0; i < options.size(); i++) {
					Option q = (Option) options.get(i);
					// The loop goes on after a removal and rebuilds geometry for each match. The
					// parent's removeOption runs whenever the list exists, even if nothing
					// matched.
					if (q.equals(o)) {
						options.remove(q);
						rebuildGeometry();
					}
				}
				super.removeOption(o, undoInfo);
			}
		} else if (o.getCode().equals("PB0301")) { 
			super.removeOption(o, undoInfo);
		}
	}

	public static boolean isWidthAllowed(float w, int mask) {
		if ((mask & 0x10) != 0) {
			// Same rule as the height checks in B3 and B5, but the listed widths stop at 720.
			if (w == 360 | w == 450 | w == 540 | w == 630 | w == 720) {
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
		// Gives "TYPE.B4", "FHI", width, then depth written twice, and the material. If a key is
		// missing, the text built so far is cached.
		if (cachedHash == null) {
			ResourceBundle bundle = ResourceBundle.getBundle("AT", loc);
			StringBuilder hash = new StringBuilder();
			try {
				hash.append(bundle.getString("TYPE.B4"));
				hash.append('-');
				hash.append("FHI");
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
			// "B4" with padded width and padded depth twice, then the material code and any
			// suffix, with no underscore block.
			StringBuilder key = new StringBuilder("B4");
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
		// The level passed on is at least defaultLevel (2).
		super.restoreState(map, Math.max(unused, defaultLevel));
		// adjust graph again
		int flag = getOptionFlags();
		// Pushes the restored option flags to the panel so its switches match; optionPanel must
		// already exist.
		optionPanel.applySelectionMask((long) flag);
	}
}
