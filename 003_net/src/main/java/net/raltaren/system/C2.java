/*
 * A part with fixed dimensions: resize and rebuildGeometry do nothing, so width, height and depth
 * come only from the constructor or from restored state. The display name and the base key are
 * each built on the first request and then kept in the inherited cachedHash and cachedKey fields.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class C2 extends C implements Externalizable
{
	private static final long	serialVersionUID	= 0l;
	
	protected int index = 0; 
	
	public C2()
	{
		
	}

	public C2(float width, float height, float depth)
	{
		this.width = width;
		this.height = height;
		this.depth = depth;		
	}
	
	@Override
	public void resize(float f, float g, float h, CompoundEdit edit){}
	
	@Override
	public void rebuildGeometry(){}

	@Override
	public String getLocalizedName(Locale loc)
	{
		// The cached name is not tied to the locale, so after the first call every locale gets the
		// string built first.
		if(cachedHash == null)
		{
			ResourceBundle brd = ResourceBundle.getBundle("AT", loc);
			StringBuilder sb = new StringBuilder();
	
			try
			{
				sb.append(brd.getString("TYPE.C2"));
				sb.append("-");
				sb.append("FTI");
				sb.append("-");
				sb.append("\u00f8");
				// Dimensions are truncated, so width 40.7 and height 60 give 40x60.
				sb.append((int)width);
				sb.append("x");
				sb.append((int)height);
				sb.append("-");
				sb.append("VZ");
				if(suffix != null)
				{
					sb.append("-");
					sb.append(brd.getString("SUFFIX." + suffix));
				}				
			}
			catch(MissingResourceException ex)
			{
			}	
			
			// If a bundle key is missing, the text appended before it is cached as the name.
			cachedHash = sb.toString();
		}
		
		return cachedHash;
	}
	
	@Override
	public String getBaseKey()
	{
		if(cachedKey == null)
		{
			StringBuilder sb = new StringBuilder("C2");
			sb.append(padToFourDigits(width));
			sb.append(padToFourDigits(depth));
			sb.append("____");
			sb.append("VZ");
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
