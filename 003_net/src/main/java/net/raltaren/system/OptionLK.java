/*
 * An option identified by its level alone and also carrying a stage; both are saved under keys 22
 * and 23. Its code is "LK" followed by underscores unless one was restored, and its label is
 * "SZS", optionally followed by the detail code.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;

public class OptionLK extends Option implements Externalizable
{
	private static final long serialVersionUID = 0;
	int level;
	int stage;

	public OptionLK()
	{
		super();
	}

	public OptionLK(int level, int stage)
	{
		this.level = level;
		this.stage = stage;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	/**
	 * Parses characters 4 and 5 as hex, so "LK__0A" gives level 10. Shorter codes throw
	 * StringIndexOutOfBoundsException, and non-hex ones throw NumberFormatException.
	 */
	public static OptionLK fromCode(String code, int stage)
	{
		int level = Integer.parseInt(code.substring(4, 6), 16);
		return new OptionLK(level, stage);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof OptionLK)
		{
			OptionLK option = (OptionLK) obj;
			if (option.level == this.level)
				return true;
		}
		return false;
	}

	@Override
	public String getDetailCode()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		// Weight is truncated, so weight 1.0 and level 10 give "[1]10".
		sb.append((int) this.weight);
		sb.append("]");
		sb.append(level);
		return sb.toString();
	}

	@Override
	public String getLocalizedName(Locale locale, boolean uncanonical)
	{
		// The first call's uncanonical flag fixes the cached label, and later calls return it
		// unchanged.
		if (label == null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("SZS");
			if (uncanonical)
				sb.append(getDetailCode());
			label = sb.toString();
		}
		return label;
	}

	@Override
	public String getCode()
	{
		if (code == null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("LK");
			sb.append("____________");
			code = sb.toString();
		}
		return code;
	}

	@Override
	protected HashMap saveState()
	{
		HashMap attrs = super.saveState();
		attrs.put(Integer.valueOf(22), Integer.valueOf(level));
		attrs.put(Integer.valueOf(23), Integer.valueOf(stage));
		return attrs;
	}

	@Override
	protected void restoreState(HashMap attrs)
	{
		super.restoreState(attrs);
		Object o = attrs.get(22);
		if (o instanceof Integer)
			level = (Integer) o;
		o = attrs.get(23);
		if (o instanceof Integer)
			stage = (Integer) o;
	}
}
