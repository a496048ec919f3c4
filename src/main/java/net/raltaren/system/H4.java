/*
 * Models a door variant with two geometry slots and no suffix handling. Its geometry name, label
 * and key come from typeFlags alone: 0x40 and 0x80 for the geometry name, 0x2000 and 0x80 for the
 * label and key. Options are handled as in H2. resetAppearance always rewrites appearanceCode from
 * the presence of "PB0301", so the product code in the key follows that option.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class H4 extends H2 implements Externalizable
{
	private static final long serialVersionUID = 0L;
	/**
	 * resetAppearance writes shapes[0] and shapes[1], which relies on at least two slots.
	 */
	protected int initialSlot=2;
	public H4()
	{
	}
	/**
	 * Constructs a new instance according to the specified parameters.
	 * @param width The leaf width passed to the constructor.
	 * @param type A set of bit flags defining the type.
	 */
	public H4(float width, int type)
	{
		this.width=width;
		typeFlags=type;
		appearanceCode=2561;
		initGroups(initialSlot);
		refreshAllGeometries();
	}
	@Override
	public void resetAppearance()
	{
		int code=appearanceCode;
		if (options!=null)
		{
			for (int i=0;i<options.size();i++)
			{
				Option option=options.get(i);
				if (option.getId().equals("PB0301"))
				{
					code=2577;
				}
			}
		}
		// This runs on every refresh: "PB0301" sets appearanceCode to 2560, and otherwise it is
		// set to 2561. Shape 0 still gets 2577 when "PB0301" is present.
		appearanceCode=code==2577 ? 2560 : 2561;
		shapes[0].setAppearance(AppearanceFactory.getAppearance(null,code));
		shapes[1].setAppearance(AppearanceFactory.handleAppearance);
	}
	@Override
	public String getNameWithIndex(int index)
	{
		// Examples: typeFlags 0x40 at index 1 gives "H4TEL_1"; no flags at index 0 gives "H4".
		StringBuilder builder=new StringBuilder("H4");
		if ((typeFlags&0x40)!=0)
		{
			builder.append("TEL");
		}
		else if ((typeFlags&0x80)!=0)
		{
			builder.append("TER");
		}
		if (index>0)
		{
			builder.append('_');
			builder.append(index);
		}
		return builder.toString();
	}
	@Override
	public String getLocalizedName(Locale locale)
	{
		if (cachedLabel==null)
		{
			ResourceBundle bundle=ResourceBundle.getBundle("AT",locale);
			StringBuilder builder=new StringBuilder();
			try
			{
				// 0x2000 selects the TD text and "SGVW", otherwise TE and "SGVV". 0x80 selects the
				// L suffix, otherwise R.
				builder.append((typeFlags&0x2000)!=0 ? bundle.getString("TYPE.H4TD") : bundle.getString("TYPE.H4TE"));
				builder.append('-');
				builder.append((typeFlags&0x2000)!=0 ? "SGVW" : "SGVV");
				builder.append('-');
				builder.append((typeFlags&0x80)!=0 ? bundle.getString("SUFFIX.L") : bundle.getString("SUFFIX.R"));
				builder.append('-');
				builder.append(bundle.getString("MATERIAL."+System180.getProductCode(appearanceCode)));
				if (options!=null)
				{
					for (int i=0;i<options.size();i++)
					{
						String oid=options.get(i).getId();
						builder.append(" "+bundle.getString("OPTION."+oid));
					}
				}
			}
			catch (MissingResourceException e){}
			cachedLabel=builder.toString();
		}
		return cachedLabel;
	}
	@Override
	public String getPrefix()
	{
		if (key==null)
		{
			// For example, typeFlags 0x2080 gives "H4_________TDL", followed by the product code
			// and any "|id" entries.
			StringBuilder builder=new StringBuilder("H4_________T");
			builder.append((typeFlags&0x2000)!=0 ? "D" : "E");
			builder.append((typeFlags&0x80)!=0 ? "L" : "R");
			builder.append(System180.getProductCode(appearanceCode));
			if (options!=null)
			{
				for (int i=0;i<options.size();i++)
				{
					String oid=options.get(i).getId();
					builder.append("|"+oid);
				}
			}
			key=builder.toString();
		}
		return key;
	}
	/**
	 * @see net.raltaren.system.H2#restoreState(java.util.HashMap, int)
	 */
	@Override
	protected void restoreState(HashMap map, int index)
	{
		// The passed index is ignored in favour of initialSlot.
		super.restoreState(map,initialSlot);
	}
}
