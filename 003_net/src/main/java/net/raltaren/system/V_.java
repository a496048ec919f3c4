/*
 * Defines a panel part whose three options sit in an OptionSwitchGroup grid, each with its own
 * geometry. selectCM flips one grid option. If the grid reported the option on before the flip, it
 * adds KDA child parts and records the option; otherwise it removes matching KDA children and the
 * option. Option codes starting with KD change the options list and trigger rebuildGeometry, while
 * PB0301 is forwarded to every child in subGroup. getShapeName encodes the option flags in binary,
 * and restoreState reapplies them to the grid.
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

public class V_ extends ShapeNode implements Externalizable, SelectionEditor, Describable {

	private static final long serialVersionUID = 0L;

	protected int mode = 2;

	/**
	 * Created by clearSelection, which initGraph calls. setSelectedIndex, selectCM and
	 * restoreState dereference it.
	 */
	protected OptionSwitchGroup grid;

	public V_() {
	}

	public V_(float width, float height, int appearanceId) {
		locked = true;
		this.width = width;
		this.height = height;
		this.appearanceId = appearanceId;
		initGraph(mode);
		rebuildGeometry();
	}

	protected void initGraph(int mode) {
		super.initGraph(mode);
		// clearSelection reads width and height, so the constructor must set them before calling
		// initGraph.
		clearSelection();
	}

	public void refreshGeometry(String optionCode) {
		rebuildGeometry();
	}

	public String getDisplayName() {
		return "V";
	}

	public String getDescription() {
		StringBuilder builder = new StringBuilder();
		builder.append(getBaseKey());
		// The options text is always built in German. The '|' separator is added only when that
		// text is non-empty.
		String selection = getLocalizedOptions(Locale.GERMAN, true);
		if (selection.length() > 0) {
			builder.append('|');
			builder.append(selection);
		}
		return builder.toString();
	}

	public void clearSelection() {
		// Each call creates a new grid and adds it to shapeGroup. The field keeps only the latest
		// grid.
		grid = new OptionSwitchGroup(0x03, width, height);
		shapeGroup.addChild(grid);

		OptionKD option = new OptionKD(0x1, 0x8, 0, 0, 0x0);
		grid.placeOptionWithGeometry(0, option, Appearances.geometryFor("CMV_001", 7, this));
		option = new OptionKD(0x2, 0x10, 0, 0, 0x0);
		grid.placeOptionWithGeometry(1, option, Appearances.geometryFor("CMV_010", 7, this));
		option = new OptionKD(0x4, 0x4, 0, 0, 0x0);
		grid.placeOptionWithGeometry(2, option, Appearances.geometryFor("CMV_100", 7, this));
	}

	public void setSelectedIndex(int index) {
		// Turns all three options on (0x07) only when index bit 0 is set, height is at least 180
		// and width at least 270. Otherwise it clears them, so index 1 with height 170 gives 0x00.
		if ((index & 0x1) != 0 && !(height < 180) && !(width < 270))
			grid.setSelectionMask(0x07);
		else
			grid.setSelectionMask(0x00);
	}

	public void selectCM(int index, String code, CompoundEdit undo) {
		super.selectCM(index, code, undo);
		// side is 0x3 for codes containing K and 0 otherwise. It gates the first group of KDA
		// parts below.
		int side = code.contains("K") ? 0x3 : 0;
		OptionCM option = grid.options[index];
		int protrusion = option.flags;
		float horizontal = option.offsetX, vertical = option.offsetY;

		// The state is read before the flip, so the branches below follow the state from before
		// this call.
		boolean selected = grid.isOptionOn(index);
		grid.setOptionSelected(index, !selected);

		if (selected) {
			if ((side & 0x1) != 0) {
				// Flag 0x4 adds two KDAs at z -31.5 and +31.5, the second rotated 180. Flags 0x8
				// and 0x10 add one each at y -(height/2 - 38.5) and +(height/2 - 38.5), which is
				// -186.5 and 186.5 for height 450.
				if (protrusion == 0x4) {
					KDA draw = new KDA(protrusion, 0x01);
					draw.setRotationDegrees(0.0f, 0.0f, 90.0f);
					draw.setTranslation(-7.0f, 0.0f, -31.5f);
					if (Appearances.getVersionCode() == 2577)
						draw.addOption(Appearances.DEFAULT_OPTION, null);
					addC(draw, null);

					draw = new KDA(protrusion, 0x01);
					draw.setRotationDegrees(180.0f, 0.0f, 90.0f);
					draw.setTranslation(-7.0f, 0.0f, 31.5f);
					if (Appearances.getVersionCode() == 2577)
						draw.addOption(Appearances.DEFAULT_OPTION, null);
					addC(draw, null);

				} else if (protrusion == 0x8) {
					KDA draw = new KDA(protrusion, 0x01);
					draw.setRotationDegrees(90.0f, 0.0f, 90.0f);
					draw.setTranslation(-7.0f, -(height / 2 - 38.5f), 0.0f);
					if (Appearances.getVersionCode() == 2577)
						draw.addOption(Appearances.DEFAULT_OPTION, null);
					addC(draw, null);
				} else if (protrusion == 0x10) {
					KDA draw = new KDA(protrusion, 0x01);
					draw.setRotationDegrees(-90.0f, 0.0f, 90.0f);
					draw.setTranslation(-7.0f, height / 2 - 38.5f, 0.0f);
					if (Appearances.getVersionCode() == 2577)
						draw.addOption(Appearances.DEFAULT_OPTION, null);
					addC(draw, null);
				}
			}
			// This group mirrors the one above at x +7 with second argument 0x02, and is gated by
			// option.index instead of side.
			if ((option.index & 0x2) != 0) {
				if (protrusion == 0x4) {
					KDA draw = new KDA(protrusion, 0x02);
					draw.setRotationDegrees(0.0f, 0.0f, 90.0f);
					draw.setTranslation(7.0f, 0.0f, -31.5f);
					if (Appearances.getVersionCode() == 2577)
						draw.addOption(Appearances.DEFAULT_OPTION, null);
					addC(draw, null);

					draw = new KDA(protrusion, 0x02);
					draw.setRotationDegrees(180.0f, 0.0f, 90.0f);
					draw.setTranslation(7.0f, 0.0f, 31.5f);
					if (Appearances.getVersionCode() == 2577)
						draw.addOption(Appearances.DEFAULT_OPTION, null);
					addC(draw, null);
				} else if (protrusion == 0x8) {
					KDA draw = new KDA(protrusion, 0x02);
					draw.setRotationDegrees(90.0f, 0.0f, 90.0f);
					draw.setTranslation(7.0f, -(height / 2 - 38.5f), 0.0f);
					if (Appearances.getVersionCode() == 2577)
						draw.addOption(Appearances.DEFAULT_OPTION, null);
					addC(draw, null);
				} else if (protrusion == 0x10) {
					KDA draw = new KDA(protrusion, 0x02);
					draw.setRotationDegrees(-90.0f, 0.0f, 90.0f);
					draw.setTranslation(7.0f, height / 2 - 38.5f, 0.0f);
					if (Appearances.getVersionCode() == 2577)
						draw.addOption(Appearances.DEFAULT_OPTION, null);
					addC(draw, null);
				}
			}
			addOption(option, undo);

		} else {
			if (subGroup != null) {
				Iterator it = subGroup.getAllChildren();
				while (it.hasNext()) {
					Object child = it.next();
					// Matches children by widthUnits equal to the option's flags and heightUnits
					// with either low bit set, which covers both groups added above.
					if (child instanceof KDA && ((KDA) child).widthUnits == protrusion && (((KDA) child).heightUnits & 0x3) != 0) {
						removeC((KDA) child, null);
					}
				}
			}
			removeOption(option, undo);
		}
	}

	public void addOption(Option option, CompoundEdit undo) {
		String code = option.getCode();
		// KD options are added only once and rebuild the geometry. PB0301 is forwarded to each
		// subGroup child and recorded only when subGroup exists. Any other code is ignored.
		if (code.startsWith("KD")) {
			if (options == null)
				options = new ArrayList<>();
			if (!options.contains(option)) {
				options.add(option);
				rebuildGeometry();
				super.addOption(option, undo);
			}
		} else if (code.equals("PB0301")) {
			if (subGroup != null) {
				Iterator it = subGroup.getAllChildren();
				while (it.hasNext()) {
					((ShapeNode) it.next()).addOption(option, undo);
				}
				super.addOption(option, undo);
			}
		}

	}

	public void removeOption(Option option, CompoundEdit undo) {
		String code = option.getCode();
		if (code.startsWith("KD")) {
			// Each matching entry triggers a rebuild. super.removeOption runs whenever the list
			// exists, even with no match.
			if (options != null) {
				for (int i = 0; i < options.size(); i++) {
					Option o = (Option) options.get(i);
					if (o.equals(option)) {
						options.remove(o);
						rebuildGeometry();
					}
				}
				super.removeOption(option, undo);
			}
		} else if (code.equals("PB0301")) {
			if (subGroup != null) {
				Iterator it = subGroup.getAllChildren();
				while (it.hasNext()) {
					((ShapeNode) it.next()).removeOption(option, undo);
				}
				super.removeOption(option, undo);
			}
		}
	}

	public void setAppearance(int mask, int mode, CompoundEdit undo) {
		if ((mode & 1) == 1 && ((mode & 2) == 0 || (mask & 6) == 0))
			return;
		super.setAppearance(mask, mode, undo);
	}

	public void onList(ArrayList list, int mask) {
		// Base size is 270 wide and 450 high. Points within ±60 in y or ±65 in z stay put, and
		// others move by half the change. Height 630 gives dc 90, so y 100 becomes 190.
		float dc = (height - 450.0f) / 2;
		float dd = (width - 270.0f) / 2;

		for (int i = 0; i < list.size(); i++) {
			Point3f point = (Point3f) list.get(i);

			// only points outside the central band are moved
			if (point.y > 60.0f)
				point.y += dc;
			else if (point.y < -60.0f)
				point.y -= dc;
			if (point.z > 65.0f)
				point.z += dd;
			else if (point.z < -65.0f)
				point.z -= dd;
		}
	}

	public String getShapeName(int index) {
		StringBuilder builder = new StringBuilder("V_");
		int option = getOptionFlags();
		if (option != 0) {
			// The flags become binary, zero-padded to at least three digits. Flags 5 with index 2
			// give V_KD101_2, and flags 1 give V_KD001.
			String code = String.format("%3s", Integer.toBinaryString(option)).replace(' ', '0');
			builder.append("KD");
			builder.append(code);
		}
		if (index > 0) {
			builder.append('_');
			builder.append(index);
		}
		return builder.toString();
	}

	public boolean canEdit(float value, int length) {
		// Rules follow canEdit in V2, but with lower limits of 180 and 90 and the extra discrete
		// value 180.
		if ((length & 0x10) != 0)
			return (value == 180.0f | value == 270.0f | value == 360.0f | value == 450.0f | value == 540.0f | value == 720.0f);
		else if ((length & 0x100) != 0)
			return !(value < 180.0f || value > 1080.0f);
		else if ((length & 0x1000) != 0)
			return !(value < 90.0f || value > 6000.0f);
		return false;
	}

	public void resize(float dw, float dh, float dd, CompoundEdit undo) {
		if (dw == 0.0f && dh == 0.0f && dd == 0.0f)
			return;
		// The superclass applies the size change. The part is then shifted by half of each delta,
		// with depth going to x and width going to z.
		super.resize(dw, dh, dd, undo);
		float dx = dd / 2, dy = dh / 2, dz = dw / 2;
		translate(dx, dy, dz, null);
	}

	public static boolean isAllowedWidth(float value, int length) {
		// The first matching bit wins; the ranges are inclusive and start at 180.
		if ((length & 0x10) != 0)
			return !(value < 180.0f || value > 1170.0f);
		else if ((length & 0x100) != 0)
			return !(value < 180.0f || value > 1170.0f);
		else if ((length & 0x1000) != 0)
			return !(value < 180.0f || value > 6000.0f);
		return false;
	}

	public String getLabel() {
		return "VF";
	}

	public String getLocalizedName(Locale locale) {
		if (cachedHash == null) {
			ResourceBundle rb = ResourceBundle.getBundle("AT", locale);
			StringBuilder name = new StringBuilder();
			// A missing bundle key leaves a partial name, which is still cached.
			try {
				name.append(rb.getString("TYPE.V_"));
				name.append('-');
				name.append(getLabel());
				name.append('-');
				int intvalue = (int) width;
				name.append(intvalue);
				if (width != intvalue) {
					name.append('.');
					name.append(((int) (width * 10)) - intvalue * 10);
				}
				name.append('/');
				name.append((int) height);
				name.append('-');
				name.append(rb.getString("MATERIAL." + System180.getMaterialCode(appearanceId)));
				if (suffix != null) {
					name.append('-');
					name.append(rb.getString("SUFFIX." + suffix));
				}
			} catch (MissingResourceException mre) {
			}
			cachedHash = name.toString();
		}
		return cachedHash;
	}

	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder key = new StringBuilder("V_");
			int v = (int) width;
			key.append(padToFourDigits(v));
			if (width != v) {
				key.append('.');
				key.append(((int) (width * 10)) - v * 10);
			}
			key.append(padToFourDigits(height));
			padTo(key, 14);
			key.append(System180.getMaterialCode(appearanceId));
			if (suffix != null) {
				key.append(suffix);
			}
			cachedKey = key.toString();
		}
		return cachedKey;
	}

	protected void restoreState(HashMap map, int version) {
		super.restoreState(map, mode);
		if (!System180.matchesVersion(System180.currentVersion, "10.0.9.9")) {
			locked = true;
			translation.z -= width / 2;
			translation.y += height / 2;
			transform.setTranslation(translation);
			transformGroup.setTransform(transform);
		}
		// Sets the grid's selection to the option flags after the state is loaded.
		int mask = getOptionFlags();
		grid.applySelectionMask(mask);
	}

}
