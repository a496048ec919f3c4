/*
 * A directional OptionCM whose flags value selects a label: 1, 2, 4, 8 and 16 map to KDL, KDR,
 * KDD, KDU and KDO, and anything else maps to KD_. The code is derived from flags in hex and
 * cached in code, and the detail code encodes the offsets. restoreState reads an older attribute
 * layout on top of what OptionCM read.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class OptionKD extends OptionCM implements Externalizable
{
	private static final long serialVersionUID = 0;
	static final String KEY_LEFT = "KDL";
	static final String KEY_RIGHT = "KDR";
	static final String KEY_DOWN = "KDD";
	static final String KEY_UP = "KDU";
	static final String KEY_OTHER = "KDO";

	public OptionKD()
	{}

	public OptionKD(int lineIndex, int flags, float offsetX, float offsetY, int index)
	{
		this.lineIndex = lineIndex;
		this.flags = flags;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.index = index;
	}

	/**
	 * For example 4 gives "KDD" and 3 gives "KD_".
	 */
	static String directionCode(int direction)
	{
		return (direction == 1) ? "KDL" :
			(direction == 2) ? "KDR" :
			(direction == 4) ? "KDD" :
			(direction == 8) ? "KDU" :
			(direction == 16) ? "KDO" : "KD_";
	}

	public String getName()
	{
		String cmLabel = (flags == 1) ? "KDL" :
			(flags == 2) ? "KDR" :
			(flags == 4) ? "KDD" :
			(flags == 8) ? "KDU" :
			(flags == 16) ? "KDO" : "KD_";
		return cmLabel;
	}

	/**
	 * index is not compared, and the offsets use float ==, so 0.0 and -0.0 match while NaN never
	 * does.
	 */
	@Override
	public boolean equals(Object object)
	{
		if (object instanceof OptionKD)
		{
			OptionKD option = (OptionKD) object;
			if (option.lineIndex == lineIndex && option.flags == flags &&
			option.offsetX == offsetX && option.offsetY == offsetY)
				return true;
		}
		return false;
	}

	@Override
	public String getDetailCode()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[1]");
		// The offsets follow "[1]" as y_x, with whole values printed without decimals: offsetY 3
		// and offsetX 2.5 give "[1]3_2.5", and both zero give just "[1]".
		if (this.offsetX != 0.0F || this.offsetY != 0.0F)
		{
			int x = (int) offsetX;
			int y = (int) offsetY;
			if (offsetY == y)
				sb.append(y);
			else
				sb.append(offsetY);
			sb.append("_");
			if (offsetX == x)
				sb.append(x);
			else
				sb.append(offsetX);
		}
		return sb.toString();
	}

	@Override
	public String getLocalizedName(Locale locale, boolean uncanonical)
	{
		// Unlike OptionLK, the built text is not stored in label, so it is rebuilt on each call. A
		// missing OPTION.KD1000 resource yields an empty name.
		if (label == null)
		{
			StringBuilder sb = new StringBuilder();
			if (flags == 4096)
			{
				try
				{
					ResourceBundle resources = ResourceBundle.getBundle("AT", locale);
					sb.append(resources.getString("OPTION.KD1000"));
				}
				catch (MissingResourceException localMissingResourceException)
				{}
			}
			else
			{
				sb.append((flags == 1) ? "KDL" :
					(flags == 2) ? "KDR" :
					(flags == 4) ? "KDD" :
					(flags == 8) ? "KDU" :
					(flags == 16) ? "KDO" : "KD_");
				if (uncanonical)
					sb.append(getDetailCode());
			}
			return sb.toString();
		}
		return label;
	}

	@Override
	public String getCode()
	{
		if (code == null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("KD");
			// flags is written as upper-case hex left-padded with zeros to four digits: 4 gives
			// "KD0004" and 4096 gives "KD1000". Longer hex is not cut. A code restored from key 1
			// is returned as it is.
			String hexString = Integer.toHexString(flags).toUpperCase();
			sb.append(String.format("%4s", new Object[]
			{
				hexString
			}).replace(' ', '0'));
			code = sb.toString();
		}
		return code;
	}

	@Override
	protected HashMap saveState()
	{
		HashMap hmap3 = super.saveState();

		return hmap3;
	}

	@Override
	protected void restoreState(HashMap hmap)
	{
		super.restoreState(hmap);
		// older files use a different attribute layout
		if (!System180.isVersionAtLeast(System180.fileVersion, "10.3.2.9"))
		{
			Object obj = hmap.get(16);
			if (obj instanceof Integer)
				lineIndex = (Integer) obj;
			obj = hmap.get(17);
			if (obj instanceof Integer)
				flags = (Integer) obj;
			obj = hmap.get(18);
			if (obj instanceof Float)
				offsetX = (Float) obj;
			obj = hmap.get(19);
			if (obj instanceof Float)
				offsetY = (Float) obj;
			obj = hmap.get(20);
			if (obj instanceof Integer)
				index = (Integer) obj;
		}
	}
}
