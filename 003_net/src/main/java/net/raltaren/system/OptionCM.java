/*
 * An Option with a line index, flags, an index and x/y offsets, saved under keys 16 to 20 in the
 * order lineIndex, flags, index, offsetX, offsetY.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;

public class OptionCM extends Option implements Externalizable
{

	private static final long serialVersionUID = 0;

	int index;
	int lineIndex;
	int flags;
	float offsetX;
	float offsetY;

	@Override
	protected HashMap saveState()
	{
		HashMap hmap2 = super.saveState();

		hmap2.put(16, Integer.valueOf(lineIndex));
		hmap2.put(17, Integer.valueOf(flags));
		hmap2.put(18, Integer.valueOf(index));
		hmap2.put(19, Float.valueOf(offsetX));
		hmap2.put(20, Float.valueOf(offsetY));

		return hmap2;
	}

	@Override
	protected void restoreState(HashMap $xs)
	{
		// For older files these fields keep their current values here; OptionKD reads its own
		// older layout.
		super.restoreState($xs);
		// the attribute layout depends on the version the data was saved with
		if (System180.isVersionAtLeast(System180.fileVersion, "10.3.2.9"))
		{
			Object obj = $xs.get(16);
			if (obj instanceof Integer)
				lineIndex = (Integer) obj;
			obj = $xs.get(17);
			if (obj instanceof Integer)
				flags = (Integer) obj;
			obj = $xs.get(18);
			if (obj instanceof Integer)
				index = (Integer) obj;
			obj = $xs.get(19);
			if (obj instanceof Float)
				offsetX = (Float) obj;
			obj = $xs.get(20);
			if (obj instanceof Float)
				offsetY = (Float) obj;
		}
	}
}
