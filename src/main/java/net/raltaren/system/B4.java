/*
 * A Component2 unit whose KD options are toggled through an OptionSwitchGroup of three controls
 * hung on the pivot group. selectCM flips a control, adds or removes the KDA parts for it, and
 * then records the OptionKD through addOption or removeOption. Those two methods maintain the
 * options list and refresh geometry. clearSelection rebuilds the control group with flags from the
 * current options, and restoreState resyncs those flags after loading. The name, cached label and
 * cached key derive from width, depth, option flags and appearanceCode.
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

public class B4 extends Component2 implements Externalizable, SelectionEditor {

	private static final long serialVersionUID = 0L;

	/**
	 * Lowest level used for groups; restoreState raises any smaller level to it.
	 */
	protected int minLevel = 2;

	/**
	 * Replaced by clearSelection on each initGroups call; selectCM and setSelectedIndex read it
	 * without a null check.
	 */
	protected OptionSwitchGroup controls;

	public B4() {
		super();
		this.minLevel = 2;
	}

	/**
	 * Builds a locked unit; initGroups runs after size and appearance are set, so the controls get
	 * the final width and depth.
	 */
	public B4(float width, float depth, int appearanceId) {
		super();
		this.minLevel = 2;
		this.locked = true;
		this.width = width;
		this.depth = depth;
		this.appearanceCode = appearanceId;
		initGroups(minLevel);
	}

	@Override
	protected void initGroups(int level) {
		super.initGroups(level);
		clearSelection();
	}

	/**
	 * Geometry is refreshed before the C2 rows are added, each sharing this unit's faces and
	 * recorded in the edit.
	 */
	public void addRows(String command, CompoundEdit edit) {
		this.refreshAllGeometries();
		int count;
		// Units shallower than S2.duplexDepth get 4 rows, and all others get 8.
		if (depth < S2.duplexDepth) {
			count = 4;
		} else {
			count = 8;
		}
		for (int c = 0; c < count; ++c) {
			C2 child = new C2(5f, 0f, 16f);
			child.setFaces(faces);
			addC(child, edit);
		}
	}

	@Override
	public void clearSelection() {
		// A rebuild (after a resize) replaces the old group; the new one is filled before it goes
		// into the scene, because a live group takes no new TransformGroup children.
		if (controls != null) {
			pivotGroup.removeChild(controls);
		}
		controls = new OptionSwitchGroup(3, width, 0f, depth);
		OptionCM cm = new OptionKD(1, 1, 0f, 0f, 0);
		controls.setOption(0, cm, AppearanceFactory.getGeometry("CMB400001", 7, this));
		cm = new OptionKD(2, 2, 0f, 0f, 0);
		controls.setOption(1, cm, AppearanceFactory.getGeometry("CMB400010", 7, this));
		cm = new OptionKD(4, 4, 0f, 0f, 0);
		controls.setOption(2, cm, AppearanceFactory.getGeometry("CMB400100", 7, this));
		// Seeding the flags from the stored options keeps the shown state across a rebuild.
		controls.setFlags(getOptionFlags());
		pivotGroup.addChild(controls);
	}

	@Override
	public void setSelectedIndex(int flags) {
		if ((flags & 1) != 0) {
			if (depth < 340f) {
				controls.applyFlags(4);
			} else {
				controls.applyFlags(7);
			}
		} else {
			controls.applyFlags(0);
		}
	}

	@Override
	public void selectCM(int index, String family, CompoundEdit edit) {
		super.selectCM(index, family, edit);
		// KDA parts are made only when the family contains "K"; the option is added or removed
		// either way.
		int flags = family.contains("K") ? 1 : 0;
		OptionCM option = (OptionCM) controls.options[index];
		int type = option.rowCount;
		float px = option.spacing;
		float pz = option.offset;
		boolean selected = controls.isSelected(index);
		// toggle the selection of this option
		controls.setSelected(index, !selected);
		if (selected) {
			// add the matching KDA parts
			if ((flags & 1) != 0) {
				if (type == 1) {
					// Type 1 turns the row 180 degrees and centres it on the width. It is set back
					// by the mean of width and depth less 39.5: width 500 and depth 700 give (250,
					// 8, -560.5).
					float center = (width + depth) / 2f;
					KDA row = new KDA(type, 1);
					row.setRotation(0, 180, 0);
					row.setTranslation(width / 2, 8f, -(center - 39.5f));
					if (bi.getMetalMode() == 2577) {
						row.addOption(AppearanceFactory.optionPb, null);
					}
					addC(row, null);
				} else if (type == 2) {
					// Type 2 repeats type 1 with x and z swapped and a 270 degree turn.
					float center = (width + depth) / 2f;
					KDA row = new KDA(type, 1);
					row.setRotation(0, 270, 0);
					row.setTranslation(-(center - 39.5f), 8f, width / 2f);
					if (bi.getMetalMode() == 2577) {
						row.addOption(AppearanceFactory.optionPb, null);
					}
					addC(row, null);
				} else if (type == 4) {
					// Type 4 places two rows facing opposite ways, mirrored about the diagonal.
					// Width 500 and depth 700 give shift 489, so the rows sit at (511.27, 8,
					// 466.73) and (466.73, 8, 511.27).
					float offset = 22.27f;
					float shift = (width + depth) / 2f - 111f;
					KDA row = new KDA(type, px, pz, 1);
					row.setRotation(0, -45, 0);
					row.setTranslation(shift + offset, 8, shift - offset);
					if (bi.getMetalMode() == 2577) {
						row.addOption(AppearanceFactory.optionPb, null);
					}
					addC(row, null);
					row = new KDA(type, px, pz, 1);
					row.setRotation(0, 135, 0);
					row.setTranslation(shift - offset, 8, shift + offset);
					if (bi.getMetalMode() == 2577) {
						row.addOption(AppearanceFactory.optionPb, null);
					}
					addC(row, null);
				}
			}
			addOption(option, edit);
		} else {
			// remove the matching KDA parts
			if (childGroup != null) {
				Iterator iter = childGroup.getAllChildren();
				while (iter.hasNext()) {
					Object row = iter.next();
					if (row instanceof KDA) {
						if (((KDA) row).type == type
								&& (((KDA) row).flags & 1) != 0
								&& ((KDA) row).posX == px && ((KDA) row).posY == pz) {
							removeC((KDA) row, null);
						}
					}
				}
			}
			removeOption(option, edit);
		}
	}

	@Override
	public void setAppearance(int code, int flags, CompoundEdit edit) {
		if ((flags & 1) == 1 && ((flags & 2) == 0 || (code & (2 | 4)) == 0x0)) {
			return;
		}
		super.setAppearance(code, flags, edit);
	}

	@Override
	public String getNameWithIndex(int index) {
		int flags = getOptionFlags();
		String family;
		if (flags == 0) {
			family = "B4";
		} else {
			family = Integer.toBinaryString(flags);
			family = String.format("%5s", family).replace(' ', '0');
			family = "B4KD" + family;
		}
		if (index > 0) {
			family = family + "_" + index;
		}
		return family;
	}

	@Override
	public void applyCoordinateList(ArrayList coordList, int parity) {
		float gap = (depth - width) / 2f - 100f;
		float offset = (width + depth - 720f) / 2f;
		for (int c = 0; c < coordList.size(); ++c) {
			Point3f p = (Point3f) coordList.get(c);
			float dx = 0f, dz = 0f;
			if (p.z > 65f) {
				dz += offset;
			} else if (p.z < -35f) {
				if (p.x > -200f) {
					dz -= offset;
				} else {
					dz -= gap;
				}
			} else {
				dz += width / 2f;
			}
			if (p.x > 65f) {
				dx += offset;
			} else if (p.x < -35f) {
				if (p.z > -200f) {
					dx -= offset;
				} else {
					dx -= gap;
				}
			} else {
				dx += width / 2f;
			}
			p.x += dx;
			p.z += dz;
		}
	}

	@Override
	public void addOption(Option option, CompoundEdit edit) {
		if (option instanceof OptionKD) {
			if (options == null) {
				options = new ArrayList();
			}
			if (!options.contains(option)) {
				options.add(option);
				refreshAllGeometries();
				super.addOption(option, edit);
			}
		} else if (option.getId().equals("PB0301")) {
			super.addOption(option, edit);
		}
	}

	@Override
	public void removeOption(Option option, CompoundEdit edit) {
		if (option instanceof OptionKD) {
			if (options != null) {
				for (int i = 0; i < options.size(); i++) {
					Option item = options.get(i);
					if (item.equals(option)) {
						options.remove(item);
						refreshAllGeometries();
					}
				}
				super.removeOption(option, edit);
			}
		} else if (option.getId().equals("PB0301")) {
			super.removeOption(option, edit);
		}
	}

	/**
	 * Like B3.isValidDimension, except that with 0x10 only 360 to 720 in steps of 90 pass.
	 */
	public static boolean isValidHeight(float height, int flags) {
		if ((flags & 0x10) != 0) {
			if (height == 360f | height == 450f | height == 540f | height == 630f | height == 720f) {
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
				buffer.append(labels.getString("TYPE.B4"));
				buffer.append('-');
				buffer.append("FHI");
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
			StringBuilder buffer = new StringBuilder("B4");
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
		super.restoreState(map, Math.max(level, minLevel));
		controls.setFlags(getOptionFlags());
	}
}
