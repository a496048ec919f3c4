/*
 * Holds the type and the X and Y offsets for its subclasses and adds them to the map from Option's
 * saveState under keys 18, 19 and 20.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;

/**
 * Basisklasse der Optionen mit Typ und Versatz.
 * 
 */
public class OptionT_ extends Option implements Externalizable {

	private static final long serialVersionUID = 0L;

	/** Typ */
	int type;

	/** Versatz X */
	float offsetX;

	/** Versatz Y */
	float offsetY;

	@Override
	protected HashMap saveState() {
		HashMap map = super.saveState();
		map.put(18, type);
		map.put(19, offsetX);
		map.put(20, offsetY);
		return map;
	}

	@Override
	protected void restoreState(HashMap map) {
		super.restoreState(map);
		Object obj;
		// A key is applied only if it holds the matching boxed Integer or Float, so a missing key
		// leaves its field unchanged.
		obj = map.get(18);
		if (obj instanceof Integer) {
			type = (Integer) obj;
		}
		obj = map.get(19);
		if (obj instanceof Float) {
			offsetX = (Float) obj;
		}
		obj = map.get(20);
		if (obj instanceof Float) {
			offsetY = (Float) obj;
		}
	}

}
