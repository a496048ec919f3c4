/*
 * An option made of a fixed number of slot options, with mask recording which slots setOption
 * filled. Its detail code and its localized name join the non-empty results of each slot with "|".
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Locale;

public class OptionGroup extends Option implements Externalizable
{
	private static final long serialVersionUID = 0;
	protected int size;
	protected int mask;
	Option[] options;

	public OptionGroup(int size)
	{
		this.size = size;
		options = new Option[size];
		for (int i = 0; i < size; i++)
			options[i] = null;
	}

	public void setOption(int index, Option option)
	{
		// Indices at or above size are ignored; index 2 sets mask bit 2, value 4.
		if (index >= size)
			return;
		mask |= (1 << index);
		options[index] = option;
	}

	public void clearOption(int index)
	{
		if (index >= size)
			return;
		mask &= (~(1 << index));
		options[index] = null;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Slots are compared by reference, up to this group's size; codes and mask are not
		// compared.
		if (obj instanceof OptionGroup)
		{
			for (int i = 0; i < size; i++)
			{
				if (options[i] != ((OptionGroup) obj).options[i])
					return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public String getDetailCode()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++)
		{
			// Every slot must be filled. Null and empty details are skipped and the rest joined with "|".
			String detail = options[i].getDetailCode();
			if (detail != null && detail.length() > 0)
			{
				if (sb.length() > 0)
					sb.append("|");
				sb.append(detail);
			}
		}
		return sb.toString();
	}

	@Override
	public String getLocalizedName(Locale locale, boolean uncanonical)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++)
		{
			// As in getDetailCode, every slot must be filled; the names "A", "" and "B" give
			// "A|B".
			String name = options[i].getLocalizedName(locale, uncanonical);
			if (name.length() > 0)
			{
				if (sb.length() > 0)
					sb.append("|");
				sb.append(name);
			}
		}
		return sb.toString();
	}
}
