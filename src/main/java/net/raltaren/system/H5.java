/*
 * Models a fixed-look panel variant with two geometry slots. Its first shape always uses
 * panelAppearance and its second handleAppearance, whatever appearanceCode holds. Option changes
 * are ignored. addBackPanel adds a CX part through addC. The label and key depend only on bit 0x80
 * of typeFlags, plus the product code in the key.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class H5 extends H2 implements Externalizable
{
	private static final long serialVersionUID = 0L;
	protected int initialSlot=2;
	public H5()
	{
	}
	/**
	 * Constructs a new instance according to the specified parameters.
	 * @param width The leaf width passed to the constructor.
	 * @param type A set of bit flags defining the type.
	 */
	public H5(float width, int type)
	{
		this.width=width;
		typeFlags=type;
		// In this class, appearanceCode is read only by getPrefix, through the product code.
		appearanceCode=3329;
		initGroups(initialSlot);
		refreshAllGeometries();
	}

	public void addBackPanel(CompoundEdit edit)
	{
		CX part=new CX("H5NS__________V_",1);
		addC(part,edit);
	}	
	
	/**
	 * @see net.raltaren.system.Component2#addOption(net.raltaren.system.Option, javax.swing.undo.CompoundEdit)
	 */
	@Override
	public void addOption(Option option, CompoundEdit edit)
	{
	}
	/* (non-Javadoc)
	 * @see net.raltaren.system.Component2#removeOption(net.raltaren.system.Option, javax.swing.undo.CompoundEdit)
	 */
	@Override
	public void removeOption(Option option, CompoundEdit edit)
	{
	}
	@Override
	public void resetAppearance()
	{
		// Fixed appearances are used regardless of appearanceCode or options.
		shapes[0].setAppearance(AppearanceFactory.panelAppearance);
		shapes[1].setAppearance(AppearanceFactory.handleAppearance);
	}
	@Override
	public String getNameWithIndex(int index)
	{
		StringBuilder builder=new StringBuilder("H5");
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
	public String getBaseName()
	{
		return "SZSL";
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
				builder.append(bundle.getString("TYPE.H5"));
				builder.append('-');
				builder.append(getBaseName());
				builder.append('-');
				// These words are literal rather than taken from the bundle, so they appear in
				// every locale.
				builder.append((typeFlags&0x80)!=0 ? "links" : "rechts");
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
			// The key has no option part. For example, typeFlags 0x80 gives "H5_________T_L"
			// followed by the product code.
			StringBuilder builder=new StringBuilder("H5_________T");
			builder.append("_");
			builder.append((typeFlags&0x80)!=0 ? "L" : "R");
			builder.append(System180.getProductCode(appearanceCode));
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
