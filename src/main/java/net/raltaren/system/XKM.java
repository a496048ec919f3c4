package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.Point3f;

/**
 * This class represents a shelf made of board.
 */
public class XKM extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0;
	protected int layer = 1;

	// shelf type, the first letter selects the layout
	String type;

	float originX;
	float originY;

	// width/length distribution 
	float[] segments;

	// board thickness
	float thickness;

	// protrusion or insertion
	float offsetLeft;
	float offsetRight;

	// dynamic label indicating the shelf dimension
	String sizeLabel = "B[0|0|0]";

	// dynamic label indicating the shelf insertion
	String tagLabel = "T[0|0|0]";

	// arc radius
	private static float radius = 75;

	/** Default constructor. */
	public XKM() {
	}

	/**
	 * Constructor.
	 * 
	 * @param type
	 *            type
	 * @param width
	 *            width
	 * @param height
	 *            height
	 * @param depth
	 *            depth
	 * @param originX
	 *            x origin
	 * @param originY
	 *            y origin
	 * @param segments
	 *            segment lengths
	 * @param thickness
	 *            thickness
	 * @param appearanceCode
	 *            appearance code
	 */
	public XKM(String type, float width, float height, float depth, float originX, float originY, float[] segments, float thickness, int appearanceCode) {
		this.type = type;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.originX = originX;
		this.originY = originY;
		this.segments = segments;
		this.thickness = thickness;
		this.appearanceCode = appearanceCode;

		// The layout runs before the groups and geometry are built, so origins, offsets and both
		// labels already hold their final values by then.
		computeLayout();

		initGroups(layer);

		refreshAllGeometries();
	}

	/**
	 * Computes origins, offsets and labels depending on the type.
	 */
	private void computeLayout() {
		// type must be non-null. "C" and "D" are tested before the exact "L1"/"L2" matches, and
		// any type matching no branch keeps its origins.
		if (type.startsWith("C") | type.startsWith("D")) {
			originY += 60;
		} else if (type.equals("L1")) {
			originY += 60;
		} else if (type.equals("L2")) {
			originX -= 60;
		} else if (type.startsWith("I")) {
			originX += 60;
			originY += 60;
		} else if (type.startsWith("T")) {
			originX -= 60;
			originY += 60;
		}

		// Built after the origin shift, so the label carries the +60. For example, type "C" with
		// originX 0, originY 100 and segments {300, 400} gives "B[0|300_400|160]".
		sizeLabel = buildSizeLabel();

		// By default the board is centred in the depth. With depth 405 and thickness 45, both
		// offsets are 180, and getDepth2 gives 405.
		offsetLeft = (depth - thickness) / 2;
		offsetRight = offsetLeft;

		// With depth 405 and thickness 45, this gives left 382.5 and right -97.5, so getDepth2 is
		// 330, which is depth minus the radius.
		if (type.equals("L1") | type.startsWith("T")) {
			float halfThickness = thickness / 2;
			float arcRadius = radius * 1.0f;
			float leftOffset = depth - halfThickness;

			offsetLeft = leftOffset;
			offsetRight = -(halfThickness + arcRadius);

		} else if (type.equals("L2") | type.startsWith("U")) {
			float halfThickness = thickness / 2;
			float arcRadius = radius;
			float leftOffset = depth - halfThickness;

			offsetLeft = leftOffset;
			offsetRight = -(halfThickness - arcRadius);
		} else if (type.startsWith("D")) {
			// "D" centres on width, not depth.
			offsetLeft = (width - thickness) / 2;
			offsetRight = offsetLeft;
		}

		// dynamic shelf protrusion or insertion
		tagLabel = buildTagLabel();
	}

	/**
	 * Returns the part length, the sum of x origin, y origin and segment
	 * lengths.
	 * 
	 * @return part length
	 */
	public float getTotalLength() {
		// Origins count toward the length, including the shift from computeLayout. Empty segments
		// leave only the two origins.
		float sum = originX + originY;

		for (int i = 0; i < segments.length; i++) {
			sum += segments[i];
		}

		return sum;
	}

	public float getDepth2() {
		return offsetLeft + thickness + offsetRight;
	}

	/**
	 * Creates unique name for 3D model node: "XKM" + type + "_" + index
	 * 
	 * @param index
	 *            index
	 */
	@Override
	public String getNameWithIndex(int index) {
		StringBuilder sb = new StringBuilder("XKM");
		sb.append(type);
		// Index 0 gives no suffix. Type "L1" with index 2 gives "XKML1_2".
		if (index > 0) {
			sb.append('_');
			sb.append(index);
		}
		return sb.toString();
	}

	/**
	 * Applies default appearance for all 3D shapes: the material appearance
	 * for the first shape, the secondary appearance for the others.
	 */
	@Override
	public void resetAppearance() {
		if (shapes.length > 0) {
			shapes[0].setAppearance(AppearanceFactory.getAppearance("B", appearanceCode));
		}
		for (int i = 1; i < shapes.length; i++) {
			if (shapes[i] != null)
				shapes[i].setAppearance(AppearanceFactory.secondaryAppearance);
		}
	}

	/**
	 * Sets appearance unless face code 1 is requested without face 4 or the
	 * material code lacks bit 1.
	 * 
	 * @param code
	 *            material code
	 * @param faces
	 *            faces code
	 * @param edit
	 *            undoable edit log
	 */
	@Override
	public void setAppearance(int code, int faces, CompoundEdit edit) {
		// Ignored when faces has bit 1 set and either faces lacks 4 or code is even. For example,
		// faces 1 is always ignored, while faces 5 with an odd code passes.
		if ((faces & 1) == 1 && ((faces & 4) == 0 || (code & 1) == 0)) {
			return;
		}
		super.setAppearance(code, faces, edit);
	}

	/**
	 * Transforms coordinates specially for a shelf, depending on depth, width,
	 * thickness and origins.
	 * 
	 * @param coords
	 *            coordinate list
	 * @param flags
	 *            flags
	 */
	@Override
	public void applyCoordinateList(ArrayList coords, int flags) {
		// special case for "D" type
		boolean dType = type.startsWith("D");

		// Example: depth 505 gives dx 50 and width 820 gives dz 50. Points are changed in place,
		// so applying the list twice doubles the shift.
		float dx = dType ? (depth - 720f) / 2 : (depth - 405) / 2;
		float dz = (width - 720) / 2;

		// dimension offset
		float dt = (thickness - 45) / 2;

		for (int i = 0; i < coords.size(); i++) {
			// get current coordinate, which is unique by reference
			Point3f c = (Point3f) coords.get(i);

			if (dType) {
				if (c.x > 0)
					c.x += dx;
				else if (c.x < 0)
					c.x -= dx;

				if (c.z > 200)
					c.z += dz;
				else if (c.z > 100)
					c.z += dt - 180;
				else if (c.z < -200)
					c.z -= dz;
				else if (c.z < -100)
					c.z -= dt - 180;
			}
			// all other types
			else {
				// Only x beyond ±90 moves outward. The inner points keep the board's own profile.
				if (c.x > 90)
					c.x += dx;
				else if (c.x < -90)
					c.x -= dx;

				// Bands: |z| > 200 moves by dz; 100 < |z| <= 200 also gets the origin term; |z| <=
				// 100 stays. With width 720 and originY 135, the upper band is unchanged.
				if (c.z > 200)
					c.z += dz;
				else if (c.z > 100)
					c.z += dz + (180 - (originY + 45));
				else if (c.z < -200)
					c.z -= dz;
				else if (c.z < -100)
					c.z -= dz + (180 - (originX + 45));
			}
		}
	}

	@Override
	public boolean isOptional() {
		return true;
	}

	/** Value of the board reference scaled by the board surface. */
	@Override
	public int getVariant() {
		StringBuffer tag = new StringBuffer("PL____________");
		tag.append(System180.getProductCode(appearanceCode));
		if ((appearanceCode & 4) != 0)
			tag.append('V');
		// Example: 1000 x 500 gives 0.5.
		float surface = (width * depth) / 1000000f;
		int unitPrice = System180.getWeight(tag.toString());
		// Compound assignment truncates back to int, so 37 * 0.5 gives 18.
		unitPrice *= surface;
		return unitPrice;
	}

	/**
	 * Returns the sum of the board price scaled by its surface, the
	 * length-based prices and the fixed prices.
	 */
	@Override
	public float getWeight() {
		float length = getTotalLength();
		float shelfDepth = getDepth2();

		// board price
		float wt = 0;
		StringBuffer ref = new StringBuffer("PL____________");
		ref.append(System180.getProductCode(appearanceCode));
		if ((appearanceCode & 4) != 0)
			ref.append('V');
		float factor = 1.3f;
		// Example: length 1000 and shelfDepth 405 give 1.3 * 0.405 = 0.5265.
		float surface = factor * ((length * shelfDepth) / 1000000);
		float price = System180.getPrice(ref.toString());
		price *= surface;
		wt += price;

		// Chosen by bit 4 of appearanceCode, the same bit that adds 'V' to the reference.
		price = System180.fetchPriceById((appearanceCode & 4) != 0 ? 57368 : 57367);
		wt += price;

		// price per perimeter length
		factor = 0.0544f;
		// The perimeter. With the numbers above, 2 * 1000 + 2 * 405 = 2810.
		surface = length + length + shelfDepth + shelfDepth;
		price = System180.fetchPriceById(57369);
		price *= factor * surface;
		wt += price;

		// price per edge length depending on type
		factor = 0.0544f;
		// From here on, length holds the edge length for the type, not the total length. "L" covers
		// both L1 and L2, and unlisted types fall back to the full perimeter.
		length = type.startsWith("C") ? length + length + shelfDepth : type.startsWith("I") ? length + length : type.startsWith("L") ? length + shelfDepth
				: type.startsWith("U") ? length + shelfDepth + shelfDepth : type.startsWith("T") ? length : type.startsWith("D") ? length + length + shelfDepth
						: length + length + shelfDepth + shelfDepth;

		price = System180.fetchPriceById(57370);
		price *= factor * length;
		wt += price;

		price = System180.fetchPriceById(45357);
		wt += price;

		return wt;
	}

	/**
	 * Does nothing.
	 * 
	 * @param dw
	 *            width delta
	 * @param dh
	 *            height delta
	 * @param dd
	 *            depth delta
	 * @param edit
	 *            undoable edit log
	 */
	@Override
	public void resize(float dw, float dh, float dd, CompoundEdit edit) {
	}

	/**
	 * Creates dynamic string representing shelf's size using the format:<br>
	 * <code>B[originX|segment1_segment2...|originY]</code>
	 * 
	 * @return dynamic size String
	 */
	private String buildSizeLabel() {
		StringBuilder sb = new StringBuilder("B[");
		sb.append((int) originX);
		sb.append('|');
		for (int i = 0; i < segments.length; i++) {
			sb.append((int) segments[i]);
			if (i < segments.length - 1)
				sb.append('_');
		}
		sb.append('|');
		sb.append((int) originY);
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Returns dynamic String representing shelf's protrusion or insertion using
	 * format:<br>
	 * <code>T[offsetLeft|thickness|offsetRight]</code>
	 * 
	 * @return dynamic size String
	 */
	private String buildTagLabel() {
		StringBuilder sb = new StringBuilder("T[");
		sb.append((int) offsetLeft);
		sb.append('|');
		sb.append((int) thickness);
		sb.append('|');
		sb.append((int) offsetRight);
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Creates diagram label using format:<br>
	 * <code>MP{type}[ M[material] {sizeLabel} {tagLabel}]</code>
	 * 
	 * @return diagram label
	 */
	@Override
	public String getLocalizedName(Locale loc) {
		// Built once. Later changes to type, labels or appearanceCode do not show until
		// cachedLabel is null again. If a resource is missing, the partial text is cached as it
		// stands.
		if (cachedLabel == null) {
			ResourceBundle res = ResourceBundle.getBundle("AT", loc);

			StringBuilder sb = new StringBuilder("MP");

			try {
				// A non-null type must be non-empty here, or substring throws outside the catch.
				if (type != null)
					sb.append(type.substring(0, 1));

				// material name
				String matCode = System180.getProductCode(appearanceCode);
				sb.append("[ M[");
				sb.append(res.getString("MATERIAL." + matCode));
				sb.append(']');

				sb.append(' ');
				sb.append(sizeLabel);

				sb.append(' ');
				sb.append(tagLabel);

				sb.append(']');
			} catch (MissingResourceException exc) {
			}
			
			cachedLabel = sb.toString();
		}

		return cachedLabel;
	}

	/**
	 * Returns format:<br>
	 * <code>XKMP{type}_{materialCode}_{sizeLabel}_{tagLabel}</code>
	 * 
	 * @return cached id
	 */
	@Override
	public String getPrefix() {
		// Only the first letter of type goes into the key. The labels tell layouts sharing a
		// letter apart.
		if (key == null) {
			// regenerate key
			StringBuilder sb = new StringBuilder("XKMP");
			if (type != null)
				sb.append(type.substring(0, 1));
			sb.append('_');
			sb.append(System180.getProductCode(appearanceCode));
			sb.append('_');
			sb.append(sizeLabel);
			sb.append('_');
			sb.append(tagLabel);

			key = sb.toString();
		}

		return key;
	}

	/**
	 * Adds the shelf specific fields to the state map.
	 */
	@Override
	protected HashMap getStateMap() {
		HashMap map = super.getStateMap();

		// Keys 32–39 and 224 must match restoreState. segments is stored as the same array.
		map.put(32, type);
		map.put(33, originX);
		map.put(34, originY);
		map.put(35, thickness);
		map.put(36, offsetLeft);
		map.put(37, offsetRight);
		map.put(38, sizeLabel);
		map.put(39, tagLabel);
		map.put(224, segments);

		return map;
	}

	/**
	 * Sets XKM specific state, super classes retrieve their state on their
	 * own.
	 */
	@Override
	protected void restoreState(HashMap map, int count) {
		// type and both labels are overwritten even when absent from the map. The float fields
		// keep their values if absent.
		type = (String) map.get(32);

		// Origins are restored already shifted, and computeLayout is not run again, so the +60 is
		// not applied twice.
		Float fvalue = (Float) map.get(33);
		if (fvalue != null) {
			originX = fvalue.floatValue();
		}

		fvalue = (Float) map.get(34);
		if (fvalue != null) {
			originY = fvalue.floatValue();
		}

		fvalue = (Float) map.get(35);
		if (fvalue != null) {
			thickness = fvalue.floatValue();
		}

		fvalue = (Float) map.get(36);
		if (fvalue != null) {
			offsetLeft = fvalue.floatValue();
		}

		fvalue = (Float) map.get(37);
		if (fvalue != null) {
			offsetRight = fvalue.floatValue();
		}

		sizeLabel = (String) map.get(38);
		tagLabel = (String) map.get(39);

		// not primitive, no need to clone
		float[] segs = (float[]) map.get(224);
		if (segs != null) {
			segments = segs;
		}

		super.restoreState(map, layer);
	}
}
