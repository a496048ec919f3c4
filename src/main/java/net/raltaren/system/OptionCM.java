/*
 * OptionCM is an Option that adds grid layout values under state keys 16 to 20. They are restored
 * only when the running version is newer than the threshold it checks; otherwise they keep their
 * default of zero.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;

public class OptionCM extends Option implements Externalizable {
	private static final long serialVersionUID = 0L;
	
	int slotIndex;
	int columnCount, rowCount;
	float spacing, offset;

	protected HashMap saveState() {
		HashMap stateMap = super.saveState();
		stateMap.put(16, columnCount);
		stateMap.put(17, rowCount);
		stateMap.put(18, slotIndex);
		stateMap.put(19, spacing);
		stateMap.put(20, offset);
		return stateMap;
	}
	
	protected void restoreState(HashMap stateMap) {
		super.restoreState(stateMap);
		String build = System180.currentVersion;
		// Compares the running version, not one stored in the map. Each value is taken only if it
		// has the expected boxed type.
		if (System180.isNewerVersion(build, "10.3.2.9")) {
			// columnCount
			Object obj = stateMap.get(16);
			if (obj instanceof Integer) this.columnCount = ((Integer)obj).intValue();
			// rowCount
			obj = stateMap.get(17);
			if (obj instanceof Integer) this.rowCount = ((Integer)obj).intValue();
			// slotIndex
			obj = stateMap.get(18);
			if (obj instanceof Integer) this.slotIndex = ((Integer)obj).intValue();
			// spacing
			obj = stateMap.get(19);
			if (obj instanceof Float) this.spacing = ((Float)obj).floatValue();
			// offset
			obj = stateMap.get(20);
			if (obj instanceof Float) this.offset = ((Float)obj).floatValue();
		}
	}

}
