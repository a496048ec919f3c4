package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Vector3f;

/**
 * A group of P0 columns and B2 panels.
 */
public class PS extends ShapeNode implements Externalizable {
	private static final long serialVersionUID = 0L;

	protected int layers = 0; // Group of <columns> and <panels>

	/**
	 * For Externalizable
	 */
	public PS() {
		super();
	}

	/**
	 * Direct instantiator.
	 */
	public PS(float width,
		float height,
		float depth,
		AxisAngle4f rotation,
		Vector3f translation,
		int appearance) {
		locked = true;
		this.selectable = false;

		this.width = width;
		this.height = height;
		this.depth = depth;
		this.rotation = rotation;
		this.translation = translation;
		// Only appearances 258 and 514 are kept. Any other id becomes 514.
		this.appearanceId = appearance == 258 ? appearance : 514;
		initGraph(layers);

		if (rotation != null)
			transform.setRotation(rotation);

		if (translation != null)
			transform.setTranslation(translation);

		transformGroup.setTransform(transform);
	}

	/**
	 * Populate this group's children: one column per height digit, with a panel
	 * on top of each column that ends below the group's height.
	 */
	public void buildColumns(int slot, String suffix, CompoundEdit j) {
		this.slot = slot;
		boolean s79 = (depth == 870F);

		// Characters after the last zero in the first six are column digits, read from the end.
		// "PS0044" gives two 360 columns, "PS0004" gives one, and "PS0000" gives none. They must
		// be decimal digits.
		int highest = suffix.substring(0, 6).lastIndexOf('0');
		// Without a zero in the first six characters, four columns are built.
		int total = highest == -1 ? 4 : 6 - highest - 1;

		int[] heights = new int[total];
		int height1;

		for (int i = 5, u = 0; i >= 6 - total; i--, u++) {
			height1 = Integer.parseInt(suffix.substring(i, i + 1));
			heights[u] = height1 * 90;
		}

		float low = 0;
		// Add columns at the appropriate heights.
		for (int i = 0; i < total; i++) {
			P0 node1 =
				new P0(
					width,
					heights[i],
					depth,
					AbstractCube.identityRotation,
					new Vector3f(0, low, 0),
					appearanceId);
			node1.setSlot(slot);
			node1.locked3 = s79;
			node1.rebuildGeometry();
			addC(node1, j);

			// Put a panel on top of this column.
			low += heights[i];
			// A panel goes only where the stacked height is below the group's: height 720 with two
			// 360 columns gets a panel at 360 only.
			if (low < height) {
				B2 node2 = new B2(width, depth, appearanceId);
				node2.setTranslation(
					0.5F * getDiameter(),
					low,
					0);
				// Panels keep only the 0x300 bits of the slot.
				node2.setSlot(slot & 0x300);
				// Depth 870 selects the X20000 panel configuration.
				node2.configure(s79 ? "B20000:X20000" : "B20000:X00000", j);
				addC(node2, j);
			}
		}
	}

	/**
	 * Passes the PB0301 option down to the columns.
	 */
	@Override
	public void addOption(Option option, CompoundEdit ce) {
if (subGroup != null && option.getCode().equals("PB0301")) {
	Iterator it = subGroup.getAllChildren();
	ShapeNode s1;
	while (it.hasNext()) {
		s1 = (ShapeNode) it.next();
		if (s1 instanceof P0) {
			s1.addOption(option, ce);
		}
	}
}
	}

	/**
	 * Removes the PB0301 option from the columns.
	 */
	@Override
	public void removeOption(Option option, CompoundEdit ce) {
if (subGroup != null && option.getCode().equals("PB0301")) {
	Object tag = null;
	Iterator it = subGroup.getAllChildren();
	ShapeNode s1;
	while (it.hasNext()) {
		s1 = (ShapeNode) it.next();
		if (s1 instanceof P0) {
			s1.removeOption(option, ce);
		}
	}
}
	}

	@Override
	public boolean isDrawable(float value, int type) {
		return isValidHeight(value, type);
	}

	/**
	 * Checks to see if the configuration is a valid option.
	 */
	public static boolean isValidHeight(float volume, int type) {
		// The type is ignored. Only these five values are drawable.
		if (volume == 430F
			|| volume == 600F
			|| volume == 690F
			|| volume == 780F
			|| volume == 870F)
			return true;
		return false;
	}

	/**
	 * True if this kind of node will build model objects of the suggested
	 * configuration, false if not.
	 */
	public static boolean isValidSize(float editedValue,
		int triple) {
		if ((triple & 0x10) != 0) {
			if (editedValue == 360F
				|| editedValue == 450F
				|| editedValue == 540F
				|| editedValue == 630F
				|| editedValue == 720F
				|| editedValue == 810F
				|| editedValue == 900F)
				return true;
		} else if ((triple & 0x100) != 0) {
			if (editedValue < 270F || editedValue > 1170F)
				return false;
			return true;
		} else if ((triple & 0x1000) != 0) {
			if (editedValue < 270F || editedValue > 6000F)
				return false;
			return true;
		}
		return false;
	}

	/**
	 * Sets the height and, when an edit is given, rebuilds the columns.
	 */
	public void setLength(float height, CompoundEdit j) {
		this.height = height;
		cachedKey = null;
		// If we have a constructed body, repopulate the children.
		if (j != null && subGroup != null) {
			Iterator it = subGroup.getAllChildren();

			while (it.hasNext())
				removeC((ShapeNode) it.next(), j);

			StringBuilder sb = new StringBuilder();
			// 360 gives one 360 column and 720 gives two. Any other height gives "PS0000", which
			// builds no columns.
			if (height == 360F)
				sb.append("PS0004:X00000");
			else if (height == 720F)
				sb.append("PS0044:X00000");
			else
				sb.append("PS0000:X00000");
			buildColumns(slot, sb.toString(), j);
		}
	}

	protected float getDiameter() {
		return depth == 870F ? 430F : depth;
	}

	/**
	 * Resizes the group and its children.
	 */
	@Override
	public void resize(float wShift,
		float hShift,
		float dShift,
		CompoundEdit ce) {
		// Ignore no-shifts.
		if (wShift == 0 && hShift == 0 && dShift == 0)
			return;

		ShapeNode s1;

		width += wShift;
		height += hShift;
		depth += dShift;

		if (subGroup != null) {
			Iterator it = subGroup.getAllChildren();
			while (it.hasNext()) {
				s1 = (ShapeNode) it.next();

				// When shifting depth, panels are removed and recreated.
				if (dShift == 0 || !(s1 instanceof B2)) {
					s1.resize(wShift, 0, dShift, ce);
				} else {
					removeC(s1, null);

					B2 panel = new B2(width, depth, appearanceId);
					// A recreated panel sits at half the new group height, not at a column
					// boundary.
					panel.setTranslation(0.5F * getDiameter(), 0.5F * height, 0);
					panel.setSlot(slot & 0x300);
					panel.configure(depth == 870F ? "B20000:X20000" : "B20000:X00000", null);
					addC(panel, null);
				}
			}
		}

		// The depth shift moves the group only for slots with flag 0x20.
		if (dShift != 0)
			if ((slot & 0x20) == 0)
				dShift = 0;

		// z moves by half the width shift: wShift 90 moves it 45.
		translate(dShift, 0, 0.5F * wShift, null);

		// Dimensions changed, so the cached key and name must be rebuilt.
		cachedKey = null;
		cachedHash = null;
	}

	/**
	 * Refreshes the appearance of all children.
	 */
	@Override
	public void refreshAppearance() {
		if (subGroup != null) {
			ShapeNode s1;
			Iterator it = subGroup.getAllChildren();
			while (it.hasNext()) {
				s1 = (ShapeNode) it.next();
				s1.refreshAppearance();
			}
		}
	}

	@Override
	public void setAppearance(int id, int mode, CompoundEdit ce) {
		if (subGroup != null) {
			ShapeNode s1;
			Iterator it = subGroup.getAllChildren();
			while (it.hasNext()) {
				s1 = (ShapeNode) it.next();
				s1.setAppearance(id, mode, ce);
			}
		}

		// Children get the new appearance before the group itself.
		super.setAppearance(id, mode, ce);
	}

	@Override
	public void applyAppearance(Appearance book, int usage) {
		if (subGroup != null) {
			ShapeNode s1;
			Iterator it = subGroup.getAllChildren();
			while (it.hasNext()) {
				s1 = (ShapeNode) it.next();
				s1.applyAppearance(book, usage);
			}
		}
	}

	@Override
	public String getShapeName(int slot) {
		return null;
	}

	@Override
	public void rebuildGeometry() {
		// The group has no geometry of its own. Its shapes are the P0 and B2 children.
		return;
	}

	@Override
	public String getLocalizedName(Locale locale) {
		return "PS";
	}

	/**
	 * Gets a code for this type of node, ending with the appearance code.
	 */
	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder sb = new StringBuilder("PS");
			sb.append(padToFourDigits(width));
			sb.append(padToFourDigits(height));
			// Raw depth is used here, while P0 keys use the diameter.
			sb.append(padToFourDigits(depth));
			sb.append(System180.codeOf(appearanceId));
			cachedKey = sb.toString();
		}
		return cachedKey;
	}

	/**
	 * Restore this object from a previously created state dump.
	 */
	@Override
	protected void restoreState(HashMap map, int mod) {
		super.restoreState(map, layers);
	}
}
