package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Panel with hinges on the left side, the right side or both sides (LR).
 * It may carry two H2 or H3 fittings in its sub group.
 */
public class AT extends ShapeNode implements Externalizable, Describable {

	private static final long serialVersionUID = 0L;

	/** Level passed to initGraph(). */
	protected int level = 4;

	/** Содержит суффикс для левого изделия. */
	static final String LEFT_CODE = "L";

	/** Содержит суффикс для правого изделия. */
	static final String RIGHT_CODE = "R";

	/** Содержит суффикс для обоих типов изделий. */
	static final String BOTH_CODE = "LR";

	/** True for the variant with hinges on both sides (LR). */
	protected boolean dual = false;

	/** Size step derived from the depth code: 300, 400 or 550. */
	protected int width2 = 300;

	/** Set when the size part of the item code contains "L"; selects H3 fittings. */
	protected boolean hasLeft;

	/** Для обозначения двухчастной конструкции. */
	protected boolean twoPiece;

	protected int extra;


	/** For externalization. */
	public AT() {
	}

	/**
	 * Creates a panel with the given size, position and material.
	 * @param width Ширина изделия в мм.
	 * @param height Высота изделия в мм.
	 * @param depth Глубина изделия в мм.
	 * @param r Rotation of the 3D model, may be null.
	 * @param t Translation of the 3D model, may be null.
	 * @param appId Материал изделия.
	 */
	public AT(float width, float height, float depth, AxisAngle4f r, Vector3f t, int appId) {
		newlyCreated = true;
		this.width = width;
		this.height = height;
		this.depth = depth;
		rotation = r;
		translation = t;
		appearanceId = appId;
		initGraph(level);

		// A null rotation or translation leaves that part of the transform untouched.
		if (r != null) transform.setRotation(r);
		if (t != null) transform.setTranslation(t);
		transformGroup.setTransform(transform);
	}

	/**
	 * Only option PB0301 is handled. It is not kept on this node but passed to every child, and
	 * each child must be a ShapeNode.
	 */
	@Override
	public void addOption(Option op, CompoundEdit compoundEdit) {

		// Passes the option on to all attached parts.
		if (subGroup != null && op.getCode().equals("PB0301")) {
			ShapeNode v = null;
			Iterator iterator = subGroup.getAllChildren();
			while (iterator.hasNext()) {
				v = (ShapeNode) iterator.next();
				v.addOption(op, compoundEdit);
			}
		}
	}

	@Override
	public void removeOption(Option op, CompoundEdit compoundEdit) {

		// Removes the option from all attached parts.
		if (subGroup != null && op.getCode().equals("PB0301")) {
			ShapeNode v = null;
			Iterator iterator = subGroup.getAllChildren();
			while (iterator.hasNext()) {
				v = (ShapeNode) iterator.next();
				v.removeOption(op, compoundEdit);
			}
		}
	}

	@Override
	public void refreshAppearance() {
		if (shapes == null) return;

		// Requires at least four shapes. Only shape 0 follows appearanceId.
		shapes[0].setAppearance(Appearances.getAppearance(getShapeName(0), appearanceId));
		shapes[1].setAppearance(Appearances.edgeAppearance);
		shapes[2].setAppearance(Appearances.insertAppearance);
		shapes[3].setAppearance(Appearances.hingeAppearance);
	}

	@Override
	public void setAppearance(int face, int dimension, CompoundEdit compoundEdit) {
		// Requests with dimension bit 1 are dropped unless bit 2 is also set and face has bit 2 or
		// 4. Example: dimension 1 is dropped, and dimension 3 passes for face 2 but not for face
		// 1.
		if ((dimension & 1) == 1
				&& ((dimension & 2) == 0 || (face & 6) == 0))
			return;

		super.setAppearance(face, dimension, compoundEdit);
	}

	@Override
	public void applyAppearance(Appearance a, int shapeIndex) {
		super.applyAppearance(a, shapeIndex);

		// Applies the material to the attached parts as well.
		if (subGroup != null) {
			ShapeNode sn;
			Iterator iter = subGroup.getAllChildren();
			while (iter.hasNext()) {
				sn = (ShapeNode) iter.next();
				sn.applyAppearance(a, shapeIndex);
			}
		}
	}

	/**
	 * Sets the initial options from the item code and builds the geometry.
	 * @param code Item number.
	 * @param compoundEdit Cancellation group.
	 */
	public void configure(String code, CompoundEdit compoundEdit) {

		// Parts of the item code
		String capitular = code.substring(2, 4).replaceAll("_", "");
		// The code needs at least six characters. The last six are the size part: an H, L or 2
		// anywhere in it adds fittings, selects H3 fittings or marks a two-piece panel. Characters
		// 2 and 3, with underscores removed, give the side, so "L_" yields "L".
		String size = code.substring(code.length() - 6);
		boolean h = size.indexOf("H") != -1;
		hasLeft = size.indexOf("L") != -1;
		twoPiece = size.indexOf("2") != -1;
		// twoPiece must already be set here, since getSizeCode depends on it. Example: a two-piece
		// panel of depth 690 gives 340 and width2 300, and one of depth 870 gives 430 and width2
		// 400. Any other code, such as 600, gives 550.
		float fakeDepth = getSizeCode();
		width2 = fakeDepth == 340 ? 300 :
						fakeDepth == 430 ? 400 :
						550;

		// Set starting options
		dual = capitular.equals(BOTH_CODE);
		// The suffix passes through transformString before rebuildGeometry, which compares it by
		// identity. A dual panel keeps its current suffix.
		if (!dual) suffix = transformString(capitular);
		rebuildGeometry();

		if (h) {
			// Adds an upper and a lower fitting.
			H2 metal;
			H2 metal2;
			if (hasLeft) {
				String shape = Appearances.lookupCode("LK");
				// The upper fitting sits at the top edge and the lower one 182 mm below it. Only
				// the upper H3 gets the EA suffix.
				metal = new H3(width, height, fakeDepth, AbstractCube.identityRotation, new Vector3f(0, height / 2F, 0));
				metal.setSuffix("EA", null);
				((H3) metal).applyLinkOption(shape, 1, compoundEdit);
				metal2 = new H3(width, height, fakeDepth, AbstractCube.identityRotation, new Vector3f(0, height / 2F - 182, 0));
				((H3) metal2).applyLinkOption(shape, 1, compoundEdit);
			} else {
				metal = new H2(width, height, fakeDepth, AbstractCube.identityRotation, new Vector3f(0, height / 2F, 0));
				metal2 = new H2(width, height, fakeDepth, AbstractCube.identityRotation, new Vector3f(0, height / 2F - 182, 0));
			}
			metal.rebuildGeometry();
			addC(metal, compoundEdit);
			metal2.rebuildGeometry();
			// In the dual variant only the lower fitting is mirrored.
			if (dual) metal2.setMirrored(true);
			addC(metal2, compoundEdit);
		}
	}

	/**
	 * Returns true if this node has two attached fittings.
	 * @return true if this node has two attached fittings.
	 */
	public boolean hasSubUnits() {
		return getSubPanels() != null;
	}

	public boolean isLeft() {
		return hasLeft;
	}

	/**
	 * Returns true if bit 2 or bit 4 is set in the given flags.
	 * @param pair Flags to test.
	 * @return true if bit 2 or bit 4 is set.
	 */
	public boolean hasRearFlag(int pair) {
		return (((pair & 2) == 2) | ((pair & 4) == 4));
	}

	/**
	 * Returns the short type code.
	 * @return Short type code.
	 */
	@Override
	public String getDisplayName() {
		StringBuilder buf = new StringBuilder();
		// Z marks H3 fittings and G plain ones. With fewer than two fittings nothing is appended.
		buf.append(dual ? "KD" : "K" + suffix);
		H2[] metalParts = getSubPanels();
		if (metalParts != null && metalParts.length > 0) {
			if (metalParts[0] instanceof H3) {
				buf.append("Z");
			} else {
				buf.append("G");
			}
		}
		return buf.toString();
	}

	/**
	 * Returns the base key followed by the option codes.
	 * @return Description corresponding to the code.
	 */
	@Override
	public String getDescription() {
		StringBuilder buf = new StringBuilder(getBaseKey());

		// Options are always rendered in German, so the description does not vary with the user's
		// locale.
		String s = getLocalizedOptions(Locale.GERMAN, true);
		if (s.length() > 0) {
			buf.append('_');
			buf.append(s);
		}

		H2[] metalParts = getSubPanels();
		if (metalParts != null && metalParts.length > 0) {
			if (metalParts[0] instanceof H3) {
				s = metalParts[0].getLocalizedOptions(Locale.GERMAN, true);
				if (s.length() > 0) {
					buf.append('_');
					buf.append(s);
				}
			} else {
				buf.append('_').append("G");
			}
		}

		return buf.toString();
	}

	/**
	 * Returns the matching suffix constant, so that suffixes can be compared by identity.
	 * @param s Suffix to transform.
	 * @return Suffix constant or s itself.
	 */
	@Override
	protected String transformString(String s) {
		// A suffix cut out of the item code is a new String object, so the == tests in
		// rebuildGeometry and getLocalizedName match only after this mapping. Any other value,
		// null included, comes back unchanged and selects no side.
		if (s != null) {
			if (s.equals("L")) return LEFT_CODE;
			if (s.equals("R")) return RIGHT_CODE;
			if (s.equals("LR")) return BOTH_CODE;
		}
		return s;
	}

	/**
	 * Returns true for the variant with hinges on both sides.
	 *
	 * @return true for the variant with hinges on both sides.
	 */
	public boolean isDual() {
		return dual;
	}

	/**
	 * Switches between the one-sided and the two-sided variant.
	 * @param set true for the two-sided variant.
	 */
	private void setDual(boolean set) {
		if (dual != set) {
			dual = set;

			// A one-sided panel needs a side.
			if (!set && suffix == null) suffix = RIGHT_CODE;

			// Mirrors the lower fittings.
			H2[] metalParts = getSubPanels();
			if (metalParts != null) {
				for (int i = 0; i < metalParts.length; i++) {
					if (i == 1)
						metalParts[i].setMirrored(set);
				}
			}
		}
	}

	/**
	 * Returns the shape name for the specified index of the array of shapes.
	 * @param index Shape index.
	 * @return The name of the shape for the specified index of the shape array.
	 */
	@Override
	public String getShapeName(int index) {
		// Shape 3 has no named geometry; rebuildGeometry fills it with hinges. Example: a dual
		// panel gives "AT2" for index 0 and "AT2_1" for index 1.
		if (index == 2) return "A2_100";
		if (index == 3) return "";

		String s = dual ? "AT2" : "AT";
		if (index > 0) s = s + "_" + index;
		return s;
	}

	/**
	 * Returns the geometry flags for the specified index of the array of shapes.
	 *
	 * @param index Shape index.
	 * @return The flags for the specified index of the shape array.
	 */
	@Override
	public int getGeometryFlags(int index) {
		if (index == 2) return 5; // A2_100
		if (index == 3) return 0;
		return 7;
	}

	/**
	 * Rebuilds the geometry of the shape according to the current size and appearance.
	 */
	@Override
	public void rebuildGeometry() {
		shapes[0].setGeometry(Appearances.getGeometry(getShapeName(0), 7, this));
		shapes[1].setGeometry(Appearances.getGeometry(getShapeName(1), 7, this));

		// The insert is translated on a clone, so the geometry returned by getGeometry is left
		// unchanged.
		Geometry g = (Geometry) Appearances.getGeometry(getShapeName(2), 7, this)
			.cloneNodeComponent(false);
		translateGeometry(g, 0, 90, 0);
		shapes[2].setGeometry(g);

		// Hinges are rebuilt from scratch on each call, each from its own clone so the
		// translations stay apart. Example: width 600 and height 720 put hinges at y -270 and 90
		// and z ±270.
		shapes[3].removeAllGeometries();
		float hx = width / 2;
		float hy = height / 2;
		// A one-sided panel without a suffix gets no hinges, and a dual panel gets both pairs.
		if (suffix == LEFT_CODE || dual) {
			// Two hinges on the left side.
			g = Appearances.getGeometry("HNG_L", 0, this);

			Geometry g2 = (Geometry) g.cloneNodeComponent(false);
			translateGeometry(g2, 0, -hy + 90, -hx + 30);
			shapes[3].addGeometry(g2);

			g2 = (Geometry) g.cloneNodeComponent(false);
			translateGeometry(g2, 0, hy - 270, -hx + 30);
			shapes[3].addGeometry(g2);
		}

		if (suffix == RIGHT_CODE || dual) {
			// Two hinges on the right side.
			g = Appearances.getGeometry("HNG_R", 0, this);

			Geometry g2 = (Geometry) g.cloneNodeComponent(false);
			translateGeometry(g2, 0, -hy + 90, hx - 30);
			shapes[3].addGeometry(g2);

			g2 = (Geometry) g.cloneNodeComponent(false);
			translateGeometry(g2, 0, hy - 270, hx - 30);
			shapes[3].addGeometry(g2);
		}
		refreshAppearance();
	}

	/**
	 * Shifts the points of this node to the current size according to
	 * the specified flags. Nothing is done for flags 0.
	 *
	 * @param list List of points to convert.
	 * @param flags Offset flags.
	 */
	@Override
	public void onList(ArrayList list, int flags) {
		if (flags == 0) return;

		// Points are modelled for a panel 540 mm high and 360 mm wide. Example: height 720 gives
		// dy 90, and width 600 gives dz 120 for points beyond ±60 on z. Points within ±60 on z
		// stay where they are.
		float dy = (height - 540) / 2F;
		float dz = (width - 360) / 2F;
		Point3f p;
		for (int i = 0; i < list.size(); i++) {
			p = (Point3f) list.get(i);

			// Correct depth
			if ((flags & 1) != 0) {
				// Only points beyond x 60 move, by width2 - 300, which is 250 for 550. Without bit
				// 2, every point moves up by height / 2 - 180, which is 180 at height 720.
				if (p.x > 60) p.x += width2 - 300;
			}

			// Offset
			if ((flags & 2) != 0)
				p.y += p.y > 0 ? dy : -dy;
			else
				p.y += height / 2 - 180;

			// Correct length
			p.z += p.z > 60 ? dz : p.z < -60 ? -dz : 0;
		}
	}

	/**
	 * Returns the depth used for the codes; two-piece panels
	 * of depth 690 and 870 use 340 and 430.
	 *
	 * @return Depth code.
	 */
	protected float getSizeCode() {
		// Only exactly 690 and 870 are mapped; other two-piece depths pass through unchanged.
		return twoPiece && depth == 690 ? 340 :
						twoPiece && depth == 870 ? 430 :
						depth;
	}

	/**
	 * Resizes this item to the specified values.
	 * @param dw Difference in width from the previous size.
	 * @param dh Difference in height from the previous size.
	 * @param dd Difference in depth from the previous size.
	 * @param compoundEdit Cancellation group.
	 */
	@Override
	public void resize(float dw, float dh, float dd, CompoundEdit compoundEdit) {
		if (dw == 0 && dh == 0 && dd == 0) return;

		if (dw != 0) {
			width += dw;
			// Crossing 600 mm switches the variant: a width below 600 gives one side, 600 or more
			// gives both. setDual runs before rebuildGeometry so the hinges follow the new
			// variant.
			setDual(width < 600 ? false : true);
		}

		if (dh != 0) {
			height += dh;
			H2[] metalParts = getSubPanels();
			if (metalParts != null) {
				for (int i = 0; i < metalParts.length; i++) {
					// Fittings move by half the height change, as the top edge does in local
					// coordinates, so they stay 0 and 182 mm below the top.
					metalParts[i].translate(0, dh / 2, 0, null);
				}
			}
		}

		if (dd != 0) {
			depth += dd;
			// Depth grows in any case, but the node moves along x only when slot bit 0x20 is set.
			// width2 follows the configure mapping: 340 or two-piece 690 gives 300, 430 or
			// two-piece 870 gives 400, and anything else gives 550.
			if ((slot & 0x20) == 0) dd = 0;
			width2 = depth == 340 || twoPiece && depth == 690
				? 300 :
				depth == 430 || twoPiece && depth == 870
				? 400 :
				550;
		}

		cachedKey = null;
		cachedHash = null;
		translate(dd, dh / 2, dw / 2, null);
		rebuildGeometry();
	}

	/**
	 * Returns the first two attached H2 fittings.
	 * @return The two fittings, or null if there are fewer than two.
	 */
	private H2[] getSubPanels() {
		if (subGroup != null) {
			// Returns the first two H2 children in child order, H3 included. With fewer than two
			// the result is null, so one fitting counts as none.
			H2[] metalParts = new H2[2];
			int count = 0;
			Object child;
			Iterator iter = subGroup.getAllChildren();
			while (iter.hasNext()) {
				child = iter.next();
				if (child instanceof H2) {
					metalParts[count] = (H2) child;
					if (++count == 2) return metalParts;
				}
			}
		}
		return null;
	}

	/**
	 * Returns true if this element can change size to h dimension.
	 *
	 * @param h Dimension for width, depth or height;
	 * @param edge Constraints (dimension type and unit flag).
	 * @return true if this element can be resized to the h dimension.
	 */
	@Override
	public boolean canEdit(float h, int edge) {
		// The first set bit among 0x10, 0x100 and 0x1000 decides. Example: under 0x100, 990
		// passes, while 1000 and 1110 do not.
		if ((edge & 0x10) != 0) {
			return h == 540F || h == 720F;
		} else if ((edge & 0x100) != 0) {
			if (h < 450 || h > 1080 || h % 30 != 0) return false;
		} else if ((edge & 0x1000) != 0) {
			if (h < 450 || h > 6000 || h % 30 != 0) return false;
		} else
			return false;

		return true;
	}

	/**
	 * Returns true if this unit can be set to the h dimension.
	 * @param h Dimension for width, depth or height;
	 * @param edge Constraints (dimension type and units).
	 * @return true if this unit can be resized to the h dimension.
	 */
	public static boolean isValidHeight(float h, int edge) {
		// Same bit order as canEdit, but 0x100 and 0x1000 accept any value in range, with no 30 mm
		// step.
		if ((edge & 0x10) != 0) {
			return h == 360 || h == 450 || h == 540 || h == 630 || h == 720 || h == 810 || h == 900;
		} else if ((edge & 0x100) != 0) {
			if (h < 270 || h > 1170) return false;
		} else if ((edge & 0x1000) != 0) {
			if (h < 270 || h > 6000) return false;
		} else
			return false;

		return true;
	}

	@Override
	public boolean isDrawable(float h, int edge) {
		return isValidWidth(h, edge);
	}

	/**
	 * Returns true if this unit can be set to the given h dimension.
	 * @param h Dimension for width, depth or height;
	 * @param edge Constraints (dimension type and units).
	 * @return true if this unit can be resized to the h dimension.
	 */
	public static boolean isValidWidth(float h, int edge) {
		// The edge flags are ignored; only these six depths pass.
		if (h == 340F || h == 430F
				|| h == 600F || h == 690F
				|| h == 780F || h == 870F) return true;
		else
			return false;
	}

	/**
	 * Returns the display string in specified locale.
	 * @param locale Desired locale.
	 * @return Display string for the current locale.
	 */
	@Override
	public String getLocalizedName(Locale locale) {
		// Once built, the text is returned for any locale until cachedHash is cleared. When a
		// resource is missing, the partial text is cached.
		if (cachedHash == null) {
			ResourceBundle translation = ResourceBundle.getBundle("AT", locale);
			StringBuilder buf = new StringBuilder();
			try {
				buf.append(translation.getString(suffix == LEFT_CODE ? "TYPE.ATL" : suffix == RIGHT_CODE ? "TYPE.ATR" : "TYPE.AT"));
				buf.append('-').append("SKOM");
				buf.append('-').append((int) width);
				buf.append('/').append((int) height);
				// width2 maps back to a depth: 300 to 340, 400 to 430, 550 to 600.
				buf.append('/').append(width2 == 300 ? 340 : width2 == 400 ? 430 : 600);
				buf.append('-').append(translation.getString("MATERIAL." + System180.getMaterialCode(appearanceId)));
			} catch (MissingResourceException mre) {
				// Keeps what was built so far.
			}

			cachedHash = buf.toString();
		}
		return cachedHash;
	}

	/**
	 * Returns the base key for the current values.
	 *
	 * @return Base key for current values.
	 */
	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder buf = new StringBuilder("AT");

			buf.append(padToFourDigits(width));
			buf.append(padToFourDigits(height));
			buf.append(padToFourDigits(width2));
			buf.append(System180.getMaterialCode(appearanceId));
			if (suffix != null) buf.append(suffix);
			cachedKey = buf.toString();
		}
		return cachedKey;
	}

	/**
	 * @see net.raltaren.system.ShapeNode#collectState()
	 */
	@Override
	protected HashMap collectState() {
		HashMap collected = super.collectState();
		// Keys 161 to 164 must match restoreState. A key missing on restore leaves its field
		// unchanged.
		collected.put(161, dual);
		collected.put(162, width2);
		collected.put(163, hasLeft);
		collected.put(164, twoPiece);

		return collected;
	}

	/**
	 * @see net.raltaren.system.ShapeNode#restoreState(java.util.HashMap, int)
	 */
	@Override
	protected void restoreState(HashMap stored, int compatibility) {
		Object obj = stored.get(161);
		if (obj != null) dual = ((Boolean) obj).booleanValue();
		obj = stored.get(162);
		if (obj != null) width2 = ((Integer) obj).intValue();
		obj = stored.get(163);
		if (obj != null) hasLeft = ((Boolean) obj).booleanValue();
		obj = stored.get(164);
		if (obj != null) twoPiece = ((Boolean) obj).booleanValue();

		super.restoreState(stored, level);
	}
}
