/*
 * A part whose name and base key depend only on its appearance and optional suffix. resize and
 * rebuildGeometry are empty, and the no-argument constructor sets appearanceId to 2561. Both
 * strings are built once and cached in inherited fields.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class C3 extends C implements Externalizable
{
	private static final long	serialVersionUID	= 0l;
	protected int index = 0; 
	
	public C3()
	{
		appearanceId = 2561;
	}
	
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
				sb.append(brd.getString("TYPE.C3"));
				sb.append("-");
				sb.append(System180.appearanceCode(appearanceId));
				if(suffix != null)
				{
					sb.append("-");
					// If a suffix has no SUFFIX. entry, MissingResourceException is thrown after
					// the dash, so the cached name ends in a dash.
					sb.append(brd.getString("SUFFIX." + suffix));
				}				
			}
			catch(MissingResourceException ex)
			{
			}	
			
			cachedHash = sb.toString();
		}
		
		return cachedHash;
	}
	
	@Override
	public String getBaseKey()
	{
		if(cachedKey == null)
		{
			// The key never changes with size; only appearanceId and suffix vary it.
			StringBuilder sb = new StringBuilder("C3____________");
			sb.append(System180.appearanceCode(appearanceId));
			if(suffix != null)
				sb.append(suffix);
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
