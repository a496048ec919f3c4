/*
 * A Java3D option that holds an angle and an offset alongside the weight and x/y offsets it
 * inherits. It derives an accounting code, a display name and a bracketed detail code from these
 * values, and it shifts corner points according to the angle. saveState and restoreState write and
 * read these values under integer keys.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.jogamp.vecmath.Point3f;

public class OptionTA extends OptionCM implements Externalizable {
	private static final long serialVersionUID = 0L;

	static final String BRAND = "Technikbox";
	static int MIN_ANGLE = 270;
	static int MAX_ANGLE = 990;

	float angle;
	float offset;

	/**
	 * For Externalizable
	 */
	public OptionTA() {
		super();
	}

	/**
	 * The shortened constructor.
	 */
	public OptionTA(float weight, float angle, float x, float y, float z) {
		// The arguments shift by one field: x goes into offset, y into offsetX and z into offsetY.
		this.weight = weight;
		this.angle = angle;
		this.offset = x;
		offsetX = y;
		offsetY = z;
	}

	/**
	 * The full constructor.
	 */
	public OptionTA(int slot, int type, int index, float offsetX, float offsetY, float angle, float offset) {
		this.lineIndex = slot;
		this.flags = type;
		this.index = index;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.angle = angle;
		this.offset = offset;
	}

	public void setAngle(float angle) {
		this.angle = angle;
		// Clearing both caches makes getCode and getLocalizedName rebuild from the new angle.
		code = null;
		label = null;
	}

	/**
	 * This is how we identify duplicate code options.
	 */
	@Override
	public boolean equals(Object o) {
		// Only weight, angle, offset, offsetX and offsetY are compared; lineIndex, flags and index
		// are ignored.
		if (o instanceof OptionTA) {
			OptionTA ta = (OptionTA) o;
			if (ta.weight == weight && ta.angle == angle
				&& ta.offset == offset && ta.offsetX == offsetX && ta.offsetY == offsetY)
				return true;
		}
		return false;
	}

	/**
	 * Detail Code
	 */
	@Override
	public String getDetailCode() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");

		// Whole numbers print without a fraction, so weight 12, offsetY 3.5 and offsetX 40 give
		// "[12]3.5_40".
		int iw = (int) weight;
		if (weight == iw)
			sb.append(iw);
		else
			sb.append(weight);

		sb.append("]");

		int ix = (int) offsetX;
		int iy = (int) offsetY;
		if (offsetY == iy)
			sb.append(iy);
		else
			sb.append(offsetY);
		sb.append("_");
		if (offsetX == ix)
			sb.append(ix);
		else
			sb.append(offsetX);

		return sb.toString();
	}

	/**
	 * Builds the name from the angle; a freshly built name is not cached.
	 */
	@Override
	public String getLocalizedName(Locale locale, boolean isDetailCode) {
		if (label == null) {
			StringBuilder sb = new StringBuilder("TA");
			// The angle is truncated, so 270.9 gives "TA270".
			sb.append((int) angle);
			if (isDetailCode)
				sb.append(getDetailCode());
			return sb.toString();
		}
		return label;
	}

	/**
	 * Moves points beyond 45 on either side of z by half the angle's excess over 270.
	 */
	@Override
	public void collectInto(ArrayList arraylist, int flags) {

		// For angle 450, add is 90, so z 100 becomes 190, z -100 becomes -190, and z 0 stays
		// unchanged.
		float add = (angle - 270F) / 2;

		for (int i = 0; i < arraylist.size(); i++) {
			Point3f p = (Point3f) arraylist.get(i);
			p.z += p.z > 45F ? add : p.z < -45F ? -add : 0;
		}
	}

	/**
	 * Get accounting code.
	 */
	@Override
	public String getCode() {
		if (code == null) {
			StringBuilder sb = new StringBuilder("TA00");
			// The quotient is truncated and then written as uppercase hex, so angle 990 gives 11,
			// "B" and the code "TA00B1".
			sb.append(Integer.toHexString((int) (angle / 90)).toUpperCase());
			sb.append("1");
			code = sb.toString();
		}
		return code;
	}

	/**
	 * Create a state dump of this object.
	 */
	@Override
	protected HashMap saveState() {
		HashMap map = super.saveState();
		map.put(22, angle);
		map.put(24, offset);
		return map;
	}

	/**
	 * Restore this object from a previously created state dump.
	 */
	@Override
	protected void restoreState(HashMap map) {
		super.restoreState(map);

		// When the version check fails, keys 17 to 21 are read; otherwise only keys 22 and 24 are
		// read, which are the keys saveState writes.
		if (!System180.checkVersion(System180.version, "10.3.2.9")) {
			Object v;
			v = map.get(17);
			// An absent or non-Float value leaves the field unchanged.
			if (v instanceof Float)
				offsetX = ((Float) v).floatValue();

			v = map.get(18);
			if (v instanceof Float)
				offsetY = ((Float) v).floatValue();

			v = map.get(19);
			if (v instanceof Float)
				weight = ((Float) v).floatValue();

			v = map.get(20);
			if (v instanceof Float)
				angle = ((Float) v).floatValue();

			v = map.get(21);
			if (v instanceof Float)
				offset = ((Float) v).floatValue();
		} else {
			Object v;

			v = map.get(22);
			if (v instanceof Float)
				angle = ((Float) v).floatValue();

			v = map.get(24);
			if (v instanceof Float)
				offset = ((Float) v).floatValue();
		}
	}
}
