/*
 * Extends the door with a lock handle. initGroups also creates a LockGroup, edgeHandle, under
 * pivotGroup, and the second shape is given the handle appearance. apply turns a command and an
 * edge into a lock option, stores it, and attaches it to the handle. setOptionLK replaces that
 * option and records one reflective undo step. The suffix follows doubleWinged and flipped, and
 * refreshAllGeometries gives each shape a geometry named by getNameWithIndex with its own index.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Vector3f;

public class H3 extends H2 implements Externalizable, OptionLockable
{
	private static final long serialVersionUID = 0L;
	/**
	 * resetAppearance styles shapes[0] and shapes[1], so at least two shapes must exist.
	 */
	protected int initialIndex=2;
	static final String suffixDL="DL";
	static final String suffixDR="DR";
	static final String suffixEL="EL";
	static final String suffixER="ER";
	static final String suffixDC="DC";
	static final String suffixLC="LC";
	static final String suffixRC="RC";
	static final String suffixEA="EA";
	/**
	 * This is created in initGroups. setNumber, apply, setOptionLK and restoreState all
	 * dereference it.
	 */
	LockGroup edgeHandle;
	/**
	 * Creates a new instance.
	 */
	public H3()
	{
		super();
	}
	/**
	 * Constructs a new instance according to the specified parameters.
	 * @param width The width of the geometry as supplied by the caller.
	 * @param type A set of bit flags defining the type.
	 */
	public H3(float width, int type)
	{
		// The width is set before initGroups because addHandle sizes the LockGroup from width,
		// height and depth. In this constructor, height and depth keep their current values.
		this.width=width;
		typeFlags=type;
		appearanceCode=2561;
		initGroups(initialIndex);
		// The suffix is set before refreshAllGeometries because getNameWithIndex reads it when
		// naming each geometry.
		suffix=suffixER;
		refreshAllGeometries();
	}
	public H3(float width,float height,float depth,AxisAngle4f rotation,Vector3f translation)
	{
		this.width=width;
		this.height=height;
		this.depth=depth;
		this.rotation=rotation;
		this.translation=translation;
		appearanceCode=2561;
		initGroups(initialIndex);
		if (rotation!=null)
		{
			transform.setRotation(rotation);
		}
		if (translation!=null)
		{
			transform.setTranslation(translation);
		}
		transformGroup.setTransform(transform);
		suffix=suffixER;
		refreshAllGeometries();
	}		

	@Override
	protected void initGroups(int numGeoms)
	{
		super.initGroups(numGeoms);
		addHandle();
	}
	private void addHandle()
	{
		edgeHandle=new LockGroup(1,width,height,depth);
		pivotGroup.addChild(edgeHandle);
	}
	@Override
	public OptionLK getOptionLK()
	{
		if (options!=null)
		{
			// Returns the first lock option in list order, or null when there is none.
			Iterator i=options.iterator();
			while (i.hasNext())
			{
				Object o=i.next();
				if (o instanceof OptionLK)
				{
					return (OptionLK)o;
				}
			}
		}
		return null;
	}
	@Override
	public void setNumber(int number)
	{
		edgeHandle.setFlags(number);
	}
	@Override
	public void apply(String command,int edge,CompoundEdit edit)
	{
		// Type bits override the caller: 0x40 forces edge 8 and 0x80 forces edge 4. When the edge
		// is otherwise 0, it is derived: RC gives 4, LC gives 8, flipped gives 1, and anything
		// else gives 2. For example, suffix ER that is not flipped gives 2.
		if ((typeFlags&0x40)!=0)
		{
			edge=8;
		}
		else if ((typeFlags&0x80)!=0)
		{
			edge=4;
		}
		if (edge==0)
		{
			edge=suffix==suffixRC ? 4 : suffix==suffixLC ? 8 : flipped ? 1 : 2;
		}
		OptionLK option=OptionLK.fromCommand(command,edge);
		addOption(option,edit);
		// The attachment is created even when addOption ignored the option as a duplicate.
		edgeHandle.createAttachment((Option)option);
	}
	@Override
	public void setOptionLK(String value,CompoundEdit edit)
	{
		OptionLK option=getOptionLK();
		if (option==null) return;
		// The old value is captured before removal so that the undo step can restore it.
		String oldValue=OptionLockable.formatOption(option);
		// The inner remove and add get a null edit, so the only thing recorded in edit is the
		// MethodInvocationEdit below.
		removeOption(option,null);
		// The new option keeps the old option's flags, so it stays on the same edge.
		option=OptionLK.fromCommand(value,option.flags);
		addOption(option,null);
		edgeHandle.updateAttachment(option);
		if (edit!=null)
		{
			try
			{
				Class[] parameters=new Class[2];
				parameters[0]=String.class;
				parameters[1]=CompoundEdit.class;
				Object[] oldValues=new Object[2];
				oldValues[0]=oldValue;
				oldValues[1]=null;
				Object[] newValues=new Object[2];
				newValues[0]=value;
				newValues[1]=null;
				// The method is looked up on the runtime class. Both argument arrays carry a null
				// edit, and setOptionLK records nothing when edit is null.
				Method method=getClass().getMethod("setOptionLK",parameters);
				edit.addEdit(new MethodInvocationEdit(this,method,oldValues,newValues));
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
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
		// When any type bit is set, appearanceCode itself is rewritten: 2560 if "PB0301" is
		// present, otherwise 2561. Shape 0 still uses code, so with typeFlags 0x40 and "PB0301" it
		// gets 2577.
		if (typeFlags!=0)
		{
			appearanceCode=code==2577 ? 2560 : 2561;
		}
		shapes[0].setAppearance(AppearanceFactory.getAppearance(null,code));
		shapes[1].setAppearance(AppearanceFactory.handleAppearance);
	}
	@Override
	protected String adjustSuffix(String value)
	{
		if (value!=null)
		{
			if (value.equals(suffixDL))
			{
				return suffixDL;
			}
			if (value.equals(suffixDR))
			{
				return suffixDR;
			}
			if (value.equals(suffixEL))
			{
				return suffixEL;
			}
			if (value.equals(suffixER))
			{
				return suffixER;
			}
			if (value.equals(suffixDC))
			{
				return suffixDC;
			}
			if (value.equals(suffixLC))
			{
				return suffixLC;
			}
			if (value.equals(suffixRC))
			{
				return suffixRC;
			}
			if (value.equals(suffixEA))
			{
				return suffixEA;
			}
		}
		return value;
	}

	@Override
	public void setFlipped(boolean value)
	{
		if (flipped!=value)
		{
			flipped=value;
			// setSuffix runs before the rebuild so the new geometry names use the new suffix. It
			// overwrites any suffix; for example, LC followed by flipping on becomes EL.
			setSuffix();
			refreshAllGeometries();
			translate(0,flipped ? -height : height,0,null);
		}
	}
	@Override
	public void setDoubleWinged(boolean value)
	{
		if (doubleWinged!=value)
		{
			doubleWinged=value;
			key=null;
			cachedLabel=null;
			// The suffix is toggled in pairs: DL and EL swap, DR and ER swap, DC becomes RC, and
			// LC or RC becomes DC. Other suffixes, such as EA, stay as they are.
			if (suffix==suffixDL)
			{
				suffix=suffixEL;
			}
			else if (suffix==suffixDR)
			{
				suffix=suffixER;
			}
			else if (suffix==suffixEL)
			{
				suffix=suffixDL;
			}
			else if (suffix==suffixER)
			{
				suffix=suffixDR;
			}
			else if (suffix==suffixDC)
			{
				suffix=suffixRC;
			}
			else if ((suffix==suffixLC)|(suffix==suffixRC))
			{
				suffix=suffixDC;
			}
			refreshAllGeometries();
		}
	}
	private void setSuffix()
	{
		key=null;
		cachedLabel=null;
		// doubleWinged picks D or E, and flipped picks L or R.
		if (doubleWinged)
		{
			suffix=flipped ? suffixDL : suffixDR; 
		}
		else
		{
			suffix=flipped ? suffixEL : suffixER;
		}	
	}
	@Override
	public String getNameWithIndex(int index)
	{
		// Examples: typeFlags 0x40 at index 0 gives "H3TEL"; suffix DL at index 1 gives "H3_DL_1";
		// suffix EA uses the ER geometry, giving "H3_ER".
		StringBuilder builder=new StringBuilder("H3");
		if ((typeFlags&0x40)!=0)
		{
			builder.append("TEL");
		}
		else if ((typeFlags&0x80)!=0)
		{
			builder.append("TER");
		}
		else if (suffix!=null)
		{
			builder.append('_');
			builder.append(suffix==suffixEA ? suffixER : suffix);
		}
		if (index>0)
		{
			builder.append('_');
			builder.append(index);
		}
		return builder.toString();
	}
	@Override
	public void refreshAllGeometries()
	{
		if (shapes!=null)
		{
			for (int i=0;i<shapes.length;i++)
			{
				// Each shape gets the geometry named with its own array index.
				shapes[i].setGeometry(AppearanceFactory.getGeometry(getNameWithIndex(i),0,this));
			}
		}
		resetAppearance();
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
				if (((typeFlags&0x40)!=0)||((typeFlags&0x80)!=0))
				{
					// 0x80 is tested first here, so 0x80 gives "TYPE.H3_LL" and 0x40 alone gives
					// "TYPE.H3_LR".
					builder.append(bundle.getString((typeFlags&0x80)!=0 ? "TYPE.H3_LL" : "TYPE.H3_LR"));
					builder.append('-');
					builder.append("SSGIL");
					builder.append('-');
					builder.append(bundle.getString("MATERIAL."+System180.getProductCode(appearanceCode)));
				}
				else
				{
					builder.append(bundle.getString(suffix==suffixEA ? "TYPE.H3_EA" : "TYPE.H3"));
					builder.append('-');
					builder.append(suffix==suffixEA ? "SGIA" : "SGI");
					builder.append('-');
					builder.append(bundle.getString("MATERIAL."+System180.getProductCode(appearanceCode)));
					if (suffix!=null)
					{
						builder.append('-');
						// LC and RC borrow the EL and ER suffix texts.
						if (suffix==suffixLC)
						{
							builder.append(bundle.getString("SUFFIX."+suffixEL));
						}
						else if (suffix==suffixRC)
						{
							builder.append(bundle.getString("SUFFIX."+suffixER));
						}
						else
						{
							builder.append(bundle.getString("SUFFIX."+suffix));
						}
					}
				}
				if (options!=null)
				{
					for (int i=0;i<options.size();i++)
					{
						Option o=options.get(i);
						// Lock options are left out of both the label and the key.
						if (!(o instanceof OptionLK))
						{
							builder.append(" "+bundle.getString("OPTION."+o.getId()));
						}
					}
				}
			}
			catch (MissingResourceException e)
			{
				// The message is printed, and the partial text built so far is still cached.
				System.out.println("H3:"+e.getMessage());
			}
			cachedLabel=builder.toString();
		}
		return cachedLabel;
	}
	@Override
	public String getPrefix()
	{
		if (key==null)
		{
			StringBuilder builder=new StringBuilder("H3_________");
			// 0x40 appends "T_R" and 0x80 appends "T_L". Otherwise "___" is followed by the
			// product code and the suffix, with LC and RC written as EL and ER.
			if ((typeFlags&0x40)!=0)
			{
				builder.append("T_R");
				builder.append(System180.getProductCode(appearanceCode));
			}
			else if ((typeFlags&0x80)!=0)
			{
				builder.append("T_L");
				builder.append(System180.getProductCode(appearanceCode));
			}
			else
			{
				builder.append("___");
				builder.append(System180.getProductCode(appearanceCode));
				if (suffix!=null)
				{
					if (suffix==suffixLC)
					{
						builder.append(suffixEL);
					}
					else if (suffix==suffixRC)
					{
						builder.append(suffixER);
					}
					else
					{
						builder.append(suffix);
					}
				}
			}
			if (options!=null)
			{
				for (int i=0;i<options.size();i++)
				{
					Option o=options.get(i);
					if (!(o instanceof OptionLK))
					{
						String oid=o.getId();
						builder.append("|"+oid);
					}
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
	protected void restoreState(HashMap map, int dummy2)
	{
		// The passed index is ignored, so the superclass always receives initialIndex, which is 2.
		// The stored lock option is then attached to the handle again.
		super.restoreState(map,initialIndex);
		OptionLK option=getOptionLK();
		if (option!=null)
		{
			edgeHandle.createAttachment((Option)option);
		}
	}
}
