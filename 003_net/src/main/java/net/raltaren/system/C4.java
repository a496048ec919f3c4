/*
 * A part with no variable attributes: resize and rebuildGeometry are empty, the base key is a
 * constant string, and the name is the localized TYPE.C4 entry alone. Both are cached on the first
 * request.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class C4 extends C implements Externalizable
{
	private static final long	serialVersionUID	= 0l;
	protected int index = 0; 
	
	@Override
	public void resize(float f,float g, float h, CompoundEdit edit){}
	
	@Override
	public void rebuildGeometry(){}
	
	@Override
	public String getLocalizedName(Locale loc)
	{
		if(cachedHash == null)
		{
			ResourceBundle brd = ResourceBundle.getBundle("AT", loc);
			StringBuilder sb = new StringBuilder();
	
			try
			{
				sb.append(brd.getString("TYPE.C4"));
			}
			catch(MissingResourceException ex)
			{
			}	
			
			// If the TYPE.C4 entry is missing, an empty name is cached, and later calls return it
			// without looking the entry up again.
			cachedHash = sb.toString();
		}	
		
		return cachedHash;
	}	
	
	@Override
	public String getBaseKey()
	{
		if(cachedKey == null)
		{		
			StringBuilder sb = new StringBuilder("C4____________RS");		
			cachedKey = sb.toString();
		}
		
		return cachedKey;
	}
		
	@Override
	protected void restoreState(HashMap mp, int version)
	{	
		super.restoreState(mp, index);
	}
	
}
