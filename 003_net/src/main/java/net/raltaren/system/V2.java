/*
 * Defines a box-shaped part. The constructor sets its size, builds the scene graph through
 * initGraph, places it with the given rotation and translation, and then rebuilds the geometry.
 * resize changes the dimensions, clears the cached key and name, shifts the part by half of each
 * change and rebuilds. onList stretches template points outward from a 270 by 270 base. getBaseKey
 * and getLocalizedName build strings from the width, the height, the material code and the suffix,
 * and keep them in cachedKey and cachedHash until resize clears them.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class V2 extends ShapeNode implements Externalizable {

	private static final long serialVersionUID = 0L;

	/**
	 * Field initializers run before the constructor body, so initGraph receives 2 here.
	 */
	protected int mode = 2;

	public V2() {
	}

	public V2(float width, float height, float depth, AxisAngle4f rotation, Vector3f translation, int appearanceId) {
		this.locked = true;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.rotation = rotation;
		this.translation = translation;
		this.appearanceId = appearanceId;
		initGraph(mode);
		// Rotation and translation are applied only when non-null, but setTransform always pushes
		// the current transform to transformGroup.
		if (rotation != null)
			transform.setRotation(rotation);
		if (translation != null)
			transform.setTranslation(translation);
		transformGroup.setTransform(transform);
		rebuildGeometry();
	}

	public void setAppearance(int mask, int mode, CompoundEdit undo) {
		// Returns without change when mode bit 0 is set and either mode bit 1 is clear or the mask
		// has neither bit 1 nor bit 2. For example, mode 1 always returns, while mode 3 with mask
		// 4 reaches the superclass.
		if ((mode & 1) == 1 && ((mode & 2) == 0 || (mask & 6) == 0))
			return;
		super.setAppearance(mask, mode, undo);
	}

	public int getGeometryFlags(int mask) {
		return 6;
	}

	public void onList(ArrayList list, int mask) {
		// dd and df are half the growth beyond 270 in width and height. Width 450 gives dd 90, so
		// z 10 becomes 100 and z -10 becomes -100. A coordinate of exactly zero counts as negative
		// and moves by -dd.
		float dd = (width - 270.0f) / 2;
		float df = (height - 270.0f) / 2;

		for (int i = 0; i < list.size(); i++) {
			Point3f point = (Point3f) list.get(i);
			// move the points away from the centre by half the size change
			if ((mask & 2) != 0)
				point.y += point.y > 0.0f ? df : -df;

			if ((mask & 4) != 0)
				point.z += point.z > 0.0f ? dd : -dd;
		}
	}

	public static boolean isWidthAllowed(float value, int length) {
		// Only the first set bit, checked in the order 0x10, 0x100, 0x1000, picks the range, and
		// both ends are inclusive. A length with none of these bits returns false.
		if ((length & 0x10) != 0)
			return !(value < 270.0f || value > 1170.0f);
		else if ((length & 0x100) != 0)
			return !(value < 270.0f || value > 1170.0f);
		else if ((length & 0x1000) != 0)
			return !(value < 270.0f || value > 6000.0f);
		return false;
	}

	public boolean canEdit(float value, int length) {
		System.out.println(this + ".canH(" + value + ", " + length + ")");
		// Under 0x10 only the listed values pass, compared exactly as floats, so 270.5 fails. The
		// other two bits accept inclusive ranges.
		if ((length & 0x10) != 0)
			return (value == 270.0f | value == 360.0f | value == 450.0f | value == 540.0f | value == 720.0f);
		else if ((length & 0x100) != 0)
			return !(value < 270.0f || value > 1080.0f);
		else if ((length & 0x1000) != 0)
			return !(value < 270.0f || value > 6000.0f);
		return false;
	}

	public boolean isDrawable(float value, int length) {
		return isSpecialDepth(value, length);
	}

	public static boolean isSpecialDepth(float value, int length) {
		// length is ignored; only an exact 690 or 870 returns true, and isDrawable delegates here.
		return value == 690.0f | value == 870.0f;
	}

	public void resize(float dw, float dh, float dd, CompoundEdit undo) {
		// All-zero deltas return early, which keeps the caches and the position untouched.
		if (dw == 0.0f && dh == 0.0f && dd == 0.0f)
			return;
		width += dw;
		height += dh;
		depth += dd;
		// invalidate cached names
		cachedKey = null;
		cachedHash = null;
		// Half of each delta shifts the part, with the depth change going to x and the width
		// change to z. For example, dw 90 moves z by 45.
		float dx = dd / 2, dy = dh / 2, dz = dw / 2;
		translate(dx, dy, dz, null);
		rebuildGeometry();
	}

	/**
	 * Returns the name of this part in given locale.
	 * 
	 * @param locale the locale to use
	 * @return the localized name of this part
	 */
	public String getLocalizedName(Locale locale) {
		// The name is built once and cached, so later calls return it for any locale until resize
		// clears cachedHash.
		if (cachedHash == null) {
			ResourceBundle rb = ResourceBundle.getBundle("AT", locale);
			StringBuilder name = new StringBuilder();
			// A missing key stops the build, and the partial text is still cached. A missing
			// material key, for instance, leaves a name ending in '-'. A missing bundle is thrown
			// from getBundle, outside the try.
			try {
				name.append(rb.getString("TYPE.V2"));
				name.append('-');
				name.append("STW");
				name.append('-');
				int intvalue = (int) width;
				name.append(intvalue);
				// Adds one truncated decimal digit for a fractional width. For 450.57: 4505 - 4500
				// = 5, giving 450.5.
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
			StringBuilder key = new StringBuilder("V2");
			int v = (int) width;
			key.append(padToFourDigits(v));
			// Uses the same one-digit decimal rule as the localized name, so 450.5 and 450.57
			// produce the same key.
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
	}

}
