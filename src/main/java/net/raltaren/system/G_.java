/*
 * Models a part sized only by its width that accepts a single option, id "PB0301", which makes
 * resetAppearance give its first shape appearance code 2577 in place of the stored appearanceCode.
 * It caches two strings that are built on first request: key (from getPrefix) and cachedLabel
 * (from getLocalizedName). Adding or removing the option clears both, so they are rebuilt with the
 * new option list. The suffix "H", "N" or any other value selects the base name and the resource
 * key for the type text.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

public class G_ extends Component2 implements Externalizable
{
	private static final long serialVersionUID = 0L;
	static final String suffixH="H";
	static final String suffixN="N";
	public G_()
	{
	}
	public G_(float leafWidth)
	{
		super(leafWidth,0,0,null,null);
	}
	/**
	 * @see net.raltaren.system.Component2#addOption(net.raltaren.system.Option, javax.swing.undo.CompoundEdit)
	 */
	@Override
	public void addOption(Option option, CompoundEdit edit)
	{
		// Options with any other id are ignored: nothing is added to the list and nothing is
		// recorded in the edit.
		if (option.getId().equals("PB0301"))
		{
			if (options==null)
			{
				options=new ArrayList();
			}
			// The duplicate check uses Option.equals, so adding an equal option a second time
			// changes nothing.
			if (!options.contains(option))
			{
				options.add(option);
				resetAppearance();
				key=null;
				cachedLabel=null;
				super.addOption(option,edit);
			}
		}
	}
	/* (non-Javadoc)
	 * @see net.raltaren.system.Component2#removeOption(net.raltaren.system.Option, javax.swing.undo.CompoundEdit)
	 */
	@Override
	public void removeOption(Option option, CompoundEdit edit)
	{
		String oid=option.getId();
		if (oid.equals("PB0301"))
		{
			if (options!=null)
			{
				for (int i=0;i<options.size();i++)
				{
					Option o=options.get(i);
					if (o.equals(option))
					{
						options.remove(o);
						resetAppearance();
						key=null;
						cachedLabel=null;
					}
				}
				// The superclass is told of the removal whenever the list exists, whether or not a
				// matching option was found.
				super.removeOption(option,edit);
			}
		}
	}
	@Override
	public void resetAppearance()
	{
		// A "PB0301" option overrides the code only for this call; appearanceCode itself keeps its
		// value.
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
		Appearance appearance=AppearanceFactory.getAppearance(null,code);
		shapes[0].setAppearance(appearance);
	}
	/* (non-Javadoc)
	 * @see net.raltaren.system.Component2#setAppearance(int, int, javax.swing.undo.CompoundEdit)
	 */
	@Override
	public void setAppearance(int code,int flags,CompoundEdit edit)
	{
		// Calls whose flags lack bit 0 always pass through. For example, flags=5 with code=3 is
		// forwarded, while flags=1, or flags=5 with code=2, returns unchanged.
		if (((flags&1)==1))
		{
			// with flag 1 set, only proceed when flag 4 is set and bit 0 of code is set
			if (((flags&4)==0)||((code&1)==0))
			{
				return;
			}
		}
		super.setAppearance(code,flags,edit);
	}
	
	@Override
	protected String adjustSuffix(String value)
	{
		// A value equal to "H" or "N" is swapped for the class's own constant instance, so the
		// identity checks in getBaseName and getLocalizedName match it. Any other value, including
		// null, is returned as given.
		if (value!=null)
		{
			if (value.equals(suffixH))
			{
				return suffixH;
			}
			if (value.equals(suffixN))
			{
				return suffixN;
			}
		}
		return value;
	}
	@Override
	public void applyCoordinateList(ArrayList list, int direction)
	{
		for (int i=0;i<list.size();i++)
		{
			Point3f p=(Point3f)list.get(i);
			// Points are changed in place, and only above z=60. For example, width 200 moves z=80
			// to 130, width 150 leaves it, and a width below 150 lowers it.
			if (p.z>60)
			{
				p.z+=width-150;
			}
		}
	}
	/* (non-Javadoc)
	 * @see net.raltaren.system.Component2#resize(float, float, float, javax.swing.undo.CompoundEdit)
	 */
	@Override
	public void resize(float w,float h,float d, CompoundEdit edit)
	{
		// Only one dimension survives: w, else h if w is 0, else d. For example, resize(0,0,90)
		// becomes a width of 90, with height and depth passed as 0.
		if (w==0)
		{
			if (h==0)
			{
				w=d;
			}
			else
			{
				w=h;
			}
		}		
		super.resize(w,0,0,edit);
	}
	@Override
	public String getBaseName()
	{
		return suffix==suffixH ? "GH" : suffix==suffixN ? "GNB" : "G";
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
				// A missing resource key ends building early, and the text built so far is cached
				// as the label. The width is cast to int, so 99.7 is shown as 99.
				builder.append(bundle.getString(suffix==suffixH ? "TYPE.G_H" : suffix==suffixN ? "TYPE.G_N" : "TYPE.G_"));
				builder.append('-');
				builder.append(getBaseName());
				builder.append('-');
				builder.append((int)width);
				builder.append('-');
				builder.append(System180.getProductCode(appearanceCode));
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
			// The key is "G_", the padded width, eight underscores, the product code, the suffix
			// if set, and then "|id" for each option.
			StringBuilder builder=new StringBuilder("G_");
			builder.append(padToFourDigits(width));
			builder.append("________");
			builder.append(System180.getProductCode(appearanceCode));
			if (suffix!=null)
			{
				builder.append(suffix);
			}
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
}
