/*
 * Models a door leaf whose geometry name comes from typeFlags, suffix, doubleWinged and flipped.
 * The width-and-type constructor sets appearance code 2561, builds initialGeometry groups and
 * starts with suffix "E". Lock options (OptionLK) and option "PB0301" are accepted, and only
 * "PB0301" changes the appearance. Each option change, and each change to doubleWinged, clears the
 * cached key and label. doubleWinged, flipped and typeFlags are saved in the state map and
 * restored from it; resize requests are ignored.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Vector3f;

/**
 * Door model of type H2; H3, H4 and H5 extend it.
 */
public class H2 extends Component2 implements Externalizable
{
	private static final long serialVersionUID = 0L;
	/**
	 * This is the number of geometry groups passed to initGroups. restoreState also passes at
	 * least this value to the superclass.
	 */
	protected int initialGeometry=1;
	static final String suffixD="D";
	static final String suffixE="E";
	static final String suffixDB="DB";
	static final String suffixLB="LB";
	static final String suffixRB="RB";
	/**
	 * Bits 0x40 and 0x80 take priority over the suffix when getNameWithIndex picks a name.
	 */
	protected int typeFlags;
	protected boolean doubleWinged=false;
	protected boolean flipped=false;

	/**
	 * Constructs a new instance.
	 */
	public H2()
	{
		super();
	}
	/**
	 * Constructs a new instance according to the specified parameters.
	 * @param width The width of the geometry as supplied by the caller.
	 * @param type A set of bit flags defining the type.
	 */
	public H2(float width, int type)
	{
		this.width=width;
		typeFlags=type;
		appearanceCode=2561;
		initGroups(initialGeometry);
		suffix=suffixE;
		refreshAllGeometries();
	}
	/**
	 * Unlike the width-and-type constructor, this one does not call refreshAllGeometries. The
	 * rotation and translation reach the transform only when they are non-null, and the transform
	 * is then pushed to transformGroup.
	 */
	public H2(float width,float height,float depth,AxisAngle4f rotation,Vector3f translation)
	{
		this.width=width;
		this.height=height;
		this.depth=depth;
		this.rotation=rotation;
		this.translation=translation;
		appearanceCode=2561;
		initGroups(initialGeometry);
		if (rotation!=null)
		{
			transform.setRotation(rotation);
		}
		if (translation!=null)
		{
			transform.setTranslation(translation);
		}
		transformGroup.setTransform(transform);
		suffix=suffixE;
	}		

	/**
	 * @see net.raltaren.system.Component2#addOption(net.raltaren.system.Option, javax.swing.undo.CompoundEdit)
	 */
	@Override
	public void addOption(Option option, CompoundEdit edit)
	{
		// A lock option only clears the caches. "PB0301" also refreshes the appearance. Both
		// branches ignore a duplicate.
		if (option instanceof OptionLK)
		{
			if (options==null)
			{
				options=new ArrayList();
			}
			if (!options.contains(option))
			{
				options.add(option);
				key=null;
				cachedLabel=null;
				super.addOption(option,edit);
			}
		}
		else if (option.getId().equals("PB0301"))
		{
			if (options==null)
			{
				options=new ArrayList();
			}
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
		if ((option instanceof OptionLK)||option.getId().equals("PB0301"))
		{
			if (options!=null)
			{
				// Unlike G_, the superclass is told only when an equal option was actually
				// removed.
				boolean change=false;
				for (int i=0;i<options.size();i++)
				{
					Option o=options.get(i);
					if (o.equals(option))
					{
						options.remove(o);
						resetAppearance();
						key=null;
						cachedLabel=null;
						change=true;
					}
				}
				if (change) super.removeOption(option,edit);
			}
		}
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
		Appearance appearance=AppearanceFactory.getAppearance(null,code);
		shapes[0].setAppearance(appearance);
	}
	
	/* (non-Javadoc)
	 * @see net.raltaren.system.Component2#setAppearance(int, int, javax.swing.undo.CompoundEdit)
	 */
	@Override
	public void setAppearance(int newCode,int flags,CompoundEdit edit)
	{
		// For example, flags=0 is always forwarded, and flags=5 is forwarded only when newCode is
		// odd.
		if (((flags&1)==1))
		{
			// with flag 1 set, only proceed when flag 4 is set and bit 0 of newCode is set
			if (((flags&4)==0)||((newCode&1)==0))
			{
				return;
			}
		}
		super.setAppearance(newCode,flags,edit);
	}
	@Override
	protected String adjustSuffix(String value)
	{
		// Values equal to one of the five suffixes are swapped for the shared constant, so the
		// identity checks in setDoubleWinged and getNameWithIndex work. Other values pass through
		// unchanged.
		if (value!=null)
		{
			if (value.equals(suffixD))
			{
				return suffixD;
			}
			if (value.equals(suffixE))
			{
				return suffixE;
			}
			if (value.equals(suffixDB))
			{
				return suffixDB;
			}
			if (value.equals(suffixLB))
			{
				return suffixLB;
			}
			if (value.equals(suffixRB))
			{
				return suffixRB;
			}
		}
		return value;
	}

	public boolean getFlipped()
	{
		return flipped;
	}
	public void setFlipped(boolean value)
	{
		if (flipped!=value)
		{
			flipped=value;
			refreshAllGeometries();
			// Turning flipped on moves the part by -height in y, and turning it off moves it by
			// +height, so the two moves cancel out. The key and label are kept because neither
			// reads flipped.
			translate(0,flipped ? -height : height,0,null);
		}
	}
	public boolean getDoubleWinged()
	{
		return doubleWinged;
	}
	public void setDoubleWinged(boolean value)
	{
		if (doubleWinged!=value)
		{
			doubleWinged=value;
			key=null;
			cachedLabel=null;
			// The suffix is toggled in pairs: D and E swap, DB becomes RB, and LB or RB becomes
			// DB. Any other suffix stays as it is.
			if (suffix==suffixD)
			{
				suffix=suffixE;
			}
			else if (suffix==suffixE)
			{
				suffix=suffixD;
			}
			else if (suffix==suffixDB)
			{
				suffix=suffixRB;
			}
			else if ((suffix==suffixLB)|(suffix==suffixRB))
			{
				suffix=suffixDB;
			}
			refreshAllGeometries();
		}
	}
	/* (non-Javadoc)
	 * @see net.raltaren.system.Component2#resize(float, float, float, javax.swing.undo.CompoundEdit)
	 */
	@Override
	public void resize(float w,float h,float d,CompoundEdit edit)
	{
	}
	@Override
	public String getNameWithIndex(int index)
	{
		// The checks run in order, so typeFlags 0xC0 gives "H2TEL". The index does not affect the
		// result. With no flag or B-suffix, doubleWinged and flipped together give "H2DF".
		if ((typeFlags&0x40)!=0)
		{
			return "H2TEL";
		}
		else if ((typeFlags&0x80)!=0)
		{
			return "H2TER";
		}
		else if (suffix==suffixDB)
		{
			return "H2_DB";
		}
		else if (suffix==suffixLB)
		{
			return "H2_LB";
		}
		else if (suffix==suffixRB)
		{
			return "H2_RB";
		}
		return doubleWinged ? (flipped ? "H2DF" : "H2D") : flipped ? "H2F" : "H2"; 
	}
	@Override
	public int getRemovableFlag()
	{
		return 0;
	}
	@Override
	public boolean isSelectable()
	{
		return false;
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
				builder.append(bundle.getString("TYPE.H2"));
				builder.append('-');
				builder.append("GI");
				builder.append('-');
				builder.append(System180.getProductCode(appearanceCode));
				if (suffix!=null)
				{
					builder.append('-');
					// Only the first letter of the suffix is used, and anything not starting with
					// D counts as E. So "DB" shows as D, while "LB" and "RB" show as E.
					String name=suffix.substring(0,1);
					if (!name.equals(suffixD)) name=suffixE;
					builder.append(bundle.getString("SUFFIX."+name));
				}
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
			// The key is the fixed head, the product code, the single D/E letter derived as in the
			// label, and "|id" for each option.
			StringBuilder builder=new StringBuilder("H2____________");
			builder.append(System180.getProductCode(appearanceCode));
			if (suffix!=null)
			{
				String name=suffix.substring(0,1);
				if (!name.equals(suffixD)) name=suffixE;
				builder.append(name);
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
	@Override
	protected HashMap getStateMap()
	{
		HashMap map=super.getStateMap();
		// Keys 161, 162 and 176 must match the ones restoreState reads back.
		map.put(161,doubleWinged);
		map.put(162,flipped);
		map.put(176,typeFlags);
		return map;
	}
	@Override
	protected void restoreState(HashMap map, int index)
	{
		Object value=map.get(161);
		// A key that is missing or holds the wrong type leaves the current field value unchanged.
		if (value instanceof Boolean) doubleWinged=((Boolean)value).booleanValue();
		value=map.get(162);
		if (value instanceof Boolean) flipped=((Boolean)value).booleanValue();
		value=map.get(176);
		if (value instanceof Integer) typeFlags=((Integer)value).intValue();
		// An index below initialGeometry is raised to it, so 0 becomes 1.
		super.restoreState(map,Math.max(index,initialGeometry));
	}
}
