/*
 * Describes an angled option that adds a base angle, a second measure and an extra rotation to
 * OptionCM. The angle drives the label, the id and the shift of points in transformCoords.
 * setAngle clears the cached id and label so both are rebuilt from the new angle. Angle and extent
 * are saved under keys 22 and 24, and an older key layout is read when currentVersion is not newer
 * than 10.3.2.9.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.jogamp.vecmath.Point3f;

/**
 * Option TA.<BR>
 * Die Kennung besteht aus "TA00", dem Winkel in 90er-Schritten hexadezimal und "1".
 */
public class OptionTA extends OptionCM implements Externalizable {

	private static final long serialVersionUID = 0L;

	static final String BRAND = "Technikbox";

	static int DEFAULT_LIMIT = 990;
	static int DEFAULT_STEP = 90;

	/** Winkel */
	float angle;

	/** Zweiter Maßwert */
	float extent;

	/** Zusätzliche Rotation */
	protected float rotation = 0;

	public OptionTA() {
		/* Standardkonstruktor für Laden aus Datei */
	}

	/**
	 * Fills scale, unlike the other constructor, which sets the column, row and slot fields
	 * instead.
	 */
	@Deprecated
	public OptionTA(float a, float w, float d, float x, float z) {
		scale = a;
		angle = w;
		extent = d;
		spacing = x;
		offset = z;
	}

	public OptionTA(int index, int type, int flags, float x, float z, float w, float d) {
		columnCount = index;
		rowCount = type;
		slotIndex = flags;
		spacing = x;
		offset = z;
		angle = w;
		extent = d;
	}

	/**
	 * Setzt eine zusätzliche Rotation.
	 */
	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	/**
	 * Setzt einen neuen Grundwinkel. <BR>
	 * Die ID ändert sich dabei. Das Label wird neu berechnet.
	 */
	public void setAngle(float w) {
		angle = w;
		optionId = null;
		label = null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof OptionTA) {
			OptionTA option = (OptionTA) obj;
			// Only scale, angle, extent, spacing and offset count; rotation and the column, row
			// and slot fields are ignored.
			if (option.scale == scale && option.angle == angle && option.extent == extent && option.spacing == spacing && option.offset == offset) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getHint() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		int a = (int) scale;
		if (scale == a) {
			sb.append(a);
		} else {
			sb.append(scale);
		}
		sb.append("]");

		// Offset is written before spacing, so scale 2, offset 1.5 and spacing 30 give the hint
		// "[2]1.5_30".
		int x = (int) spacing;
		int z = (int) offset;
		if (offset == z) {
			sb.append(z);
		} else {
			sb.append(offset);
		}
		sb.append("_");
		if (spacing == x) {
			sb.append(x);
		} else {
			sb.append(spacing);
		}
		return sb.toString();
	}

	/**
	 * Fragt einen Label mit Parametern an.
	 */
	@Override
	public String getLabel(Locale locale, boolean parameter) {
		if (label == null) {
			StringBuilder sb = new StringBuilder("TA");
			sb.append((int) angle);
			if (parameter) {
				sb.append(getHint());
			}
			return sb.toString();
		} else {
			return label;
		}
	}

	/**
	 * Für diese Option sind die Punkte anzupassen.
	 * 
	 * @param coordList
	 *            Liste der Punkte.
	 * @param size
	 *            hier nicht verwendet
	 */
	@Override
	public void transformCoords(ArrayList coordList, int size) {
		// Points are changed in place: z above 45 moves by wl and z below -45 by -wl. With angle
		// 180, wl is -45, so z 60 becomes 15, z -60 becomes -15 and z 10 stays; with angle 270
		// nothing moves.
		float wl = (angle - 270.0F) / 2f;
		for (int i = 0; i < coordList.size(); i++) {
			/* Punkte jenseits von +-45 in z um die halbe Differenz zu 270 verschieben */
			Point3f p = (Point3f) coordList.get(i);
			p.z += p.z > 45 ? wl : p.z < -45 ? -wl : 0;
		}
	}

	@Override
	public String getId() {
		if (optionId == null) {
			StringBuilder sb = new StringBuilder("TA00");
			// The angle is divided by 90 and truncated before the hex conversion: 270 gives
			// "TA0031", 100 gives "TA0011" and 900 gives "TA00A1".
			sb.append(Integer.toHexString((int) (angle / 90f)).toUpperCase());
			sb.append("1");
			optionId = sb.toString();
		}
		return optionId;
	}

	@Override
	protected HashMap saveState() {
		HashMap map = super.saveState();
		map.put(22, angle);
		map.put(24, extent);
		return map;
	}

	@Override
	protected void restoreState(HashMap map) {
		super.restoreState(map);
		Object obj;

		/* Transitionen */
		if (!System180.isNewerVersion(System180.currentVersion, "10.3.2.9")) {
			obj = map.get(17);
			if (obj instanceof Float) {
				spacing = (Float) obj;
			}
			obj = map.get(18);
			if (obj instanceof Float) {
				offset = (Float) obj;
			}
			obj = map.get(19);
			if (obj instanceof Float) {
				scale = (Float) obj;
			}
			obj = map.get(20);
			if (obj instanceof Float) {
				angle = (Float) obj;
			}
			obj = map.get(21);
			if (obj instanceof Float) {
				extent = (Float) obj;
			}
		} else {

			// A value is taken only if the key holds a Float, which is what autoboxing the float
			// fields in saveState produces; otherwise the current value stays.
			obj = map.get(22);
			if (obj instanceof Float) {
				angle = (Float) obj;
			}
			obj = map.get(24);
			if (obj instanceof Float) {
				extent = (Float) obj;
			}
		}

		if (!System180.isNewerVersion(System180.currentVersion, "10.5.4.0")) {
			visible = true;
		}
	}

}
