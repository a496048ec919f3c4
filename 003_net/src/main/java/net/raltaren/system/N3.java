/*
 * A variant of N2 that inherits its grid geometry, its appearance and its option handling, and
 * changes only its naming. The localized name uses the TYPE.N3 resource and a "NOG" segment, the
 * base key starts with "N3", and restoreState passes rows as the shape count.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class N3 extends N2 implements Externalizable
{
	private static final long serialVersionUID = 0;
	static int tiers = 2;

	public N3()
	{
		super();
	}

	public N3(int type, int appearance)
	{
		super(type, appearance);
	}

	/**
	 * Unlike N2, the cache is not tied to a locale: the text built for the first locale is
	 * returned for every locale until an option change clears cachedHash. A missing resource
	 * leaves the text cut short.
	 */
	@Override
	public String getLocalizedName(Locale locale2)
	{
		if (super.cachedHash == null)
		{
			ResourceBundle localeres = ResourceBundle.getBundle("AT", locale2);
			StringBuilder sb2 = new StringBuilder();
			try
			{
				sb2.append(localeres.getString("TYPE.N3"));
				sb2.append('-');
				sb2.append("NOG");
				sb2.append('-');
				sb2.append((int) width);
				sb2.append('-');
				if (appearanceId == 0xd01)
				{
					sb2.append(
						localeres.getString(
							"MATERIAL." + System180.materialCode(appearanceId)));
				}
				else
				{
					sb2.append(System180.materialCode(appearanceId));
				}
				if (options != null)
				{
					for (int i = 0; i < options.size(); ++i)
					{
						sb2.append(
							" "
								+ localeres.getString(
									"OPTION."
										+ ((Option)options.get(i)).getCode()));
					}
				}
			}
			catch (MissingResourceException missingResourceException3)
			{}
			super.cachedHash = sb2.toString();
		}
		return super.cachedHash;
	}

	/**
	 * Same layout as N2's key but with an "N3" prefix, sharing N2's cachedKey field.
	 */
	@Override
	public String getBaseKey()
	{
		if (super.cachedKey == null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("N3");
			sb.append(padToFourDigits(width));
			padTo(sb, 14);
			sb.append(System180.materialCode(appearanceId));
			if (suffix != null)
			{
				sb.append(suffix);
			}
			if (options != null)
			{
				for (int i = 0; i < options.size(); ++i)
				{
					sb.append("|" + ((Option)options.get(i)).getCode());
				}
			}
			super.cachedKey = sb.toString();
		}
		return super.cachedKey;
	}

	@Override
	protected void restoreState(HashMap hmap, int i)
	{
		super.restoreState(hmap, super.rows);
	}
}
