/*
 * A part whose depth and height define an inclined section. onList bends a list of points in place
 * by an angle derived from depth and height, and computeLength and computeAngle give related
 * measures. PB0301 is the only option it adds or removes, and that option switches the first shape
 * to appearance 2577. The name is cached per locale and the key once, and both caches are cleared
 * whenever the options change.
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
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Point3f;

public class D_ extends C implements Externalizable
{
	private static final long	serialVersionUID	= 0l;
	
	/**
	 * The field is transient, so it is null after deserialization and the next getLocalizedName
	 * call rebuilds the name.
	 */
	private transient Locale	cachedLocale;
	
	public D_()
	{
		
	}
		

	public D_(float dpt, float wch)
	{
		super(0, dpt, wch, null, null);	
	}	
	
	@Override
	public void addOption(Option op, CompoundEdit edit)
	{
		if(op.getCode().equals("PB0301"))
		{
			if(options == null)
				options = new ArrayList<Option>();

			if(!options.contains(op))
			{
					options.add(op);
					refreshAppearance();
					cachedKey = null;
					cachedHash = null;
					super.addOption(op, edit);
			}	
		}									
	}
	

	@Override
	public void removeOption(Option op, CompoundEdit edit)
	{
		if(op.getCode().equals("PB0301"))  
		{
			if(options != null)
			{
				for(int i = 0; i < options.size(); i++)
				{
					Option op0 = options.get(i);
					if(op0.equals(op))
					{
						options.remove(op0);
						refreshAppearance();
						cachedKey = null;
						cachedHash = null;
					}
				}
				// The superclass is called whenever the list exists, even if no matching option
				// was found.
				super.removeOption(op, edit);		
			}
		}
	}	
	
	@Override
	public void refreshAppearance()
	{  
		int appearanceId0 = appearanceId;
		if(options != null)
		{
			for(int i = 0; i < options.size(); i++)
			{
				Option op0 = (Option)options.get(i);
				if(op0.getCode().equals("PB0301"))
				{
					// A PB0301 option overrides the appearance for the first shape only;
					// appearanceId itself is left unchanged.
					appearanceId0 = 2577;	
				}
			}
		}
		
		Appearance a;
		shapes[0].setAppearance(a = Appearances.createAppearance(getShapeName(0), appearanceId0));
	}

	@Override
	public void setAppearance(int a0, int a1, CompoundEdit edit)
	{
		// The call is dropped when a1 has the 1 bit, unless a1 also has the 4 bit and a0 has the 1
		// bit. So a1 = 1 returns, a1 = 5 with a0 = 1 proceeds, and a1 = 5 with a0 = 0 returns.
		if((a1 & 1) == 1 && ((a1 & 4) == 0 || (a0 & 1) == 0))
			return;
		
		super.setAppearance(a0, a1, edit);		
	}	
	
	public float computeLength()
	{
		double plusColar = 0.75;
		double minusColar = 15;
		// With depth 31.5 and height 60 the ratio is 30/30, so the angle is pi/4, the sides give
		// about 42.43 and the result is about 72.07. With height 30 and depth above 1.5, the ratio
		// is infinite and the angle is pi/2, with no exception.
		double angle = Math.atan((depth - 2*plusColar) / (height - 2*minusColar));
		double lengthOnSides = Math.sqrt( Math.pow(depth - 2*plusColar, 2) + Math.pow(height - 2*minusColar, 2));
		return (float)(lengthOnSides + 2*minusColar - 2*(plusColar*1.6) * (Math.sin(angle) - angle*Math.cos(angle)));
	}
	
	public float computeAngle()
	{
		double plusColar = 0.75;
		double minusColar = 15;
		return (float)((Math.atan((depth - 2*plusColar) / (height - 2*minusColar)) * 180) / Math.PI);
	}

	@Override
	public void onList(ArrayList as, int version)
	{
		double angle = Math.atan((depth - 2f) / (height - 30));
		
		//Bent transformation                                  
		AxisAngle4d axes = new AxisAngle4d(1, 0, 0, (angle));
		Transform3D tr = new Transform3D();
		tr.setRotation(axes);														
		
		AxisAngle4d axes1 = new AxisAngle4d(1, 0, 0, (-angle));
		Transform3D tr1 = new Transform3D();
		tr1.setRotation(axes1);	
		
		// For depth 32 and height 60 the angle is pi/4, aph is about 42.43 and delta - 150 is
		// about -77.57.
		float aph =	(float)(Math.sqrt( Math.pow(depth - 2f, 2) + Math.pow(height - 30, 2)));
		
		
		float delta = 30 + aph;

		float aph0 = (float)(Math.sqrt( Math.pow(depth - 1.45, 2) + Math.pow(height - 30, 2)));
		float delta0 = 30 + aph0;
		
		for(int i = 0; i < as.size(); i++)
		{
			Point3f pt =(Point3f)as.get(i);
			float z;
			// z keeps the original value for every test below. Points above 60 shift by delta -
			// 150. Those at 135 or above turn by -angle about the shifted pivot 135 + delta - 150.
			// Those above 15 then turn by angle about z = 15, so a point at 40 is only rotated,
			// and one at 10 is untouched.
			if((z = pt.z) > 60)
				pt.z += delta - 150;
			
			if(angle != 0)															
				if(!(z < (135)))
				{
					pt.z -= 135 + (delta - 150);
					tr1.transform(pt);		
					pt.z += 135 + (delta - 150);
				}	
			
			
			if(angle != 0)															
				if(z > (15))
				{
					pt.z -= (15);
					tr.transform(pt);		
					pt.z += (15);
				}	
										
		}
	}

	@Override
	public int getActiveFlag()
	{
		// Returns 0 when inactive, 600 when active but System180 reports no registration, and 1
		// otherwise.
		if(!active)
			return 0;
		else
		if(!System180.isRegistered())			
			return 600;
		else
			return 1;
	}	
	
	@Override
	public String getLocalizedName(Locale loc)
	{
		// Unlike the key, the name is rebuilt whenever the locale differs from the one it was
		// built for.
		if(cachedHash == null || !loc.equals(cachedLocale))
		{
			ResourceBundle brd = ResourceBundle.getBundle("AT", loc);
			StringBuilder sb = new StringBuilder();
	
			try
			{
				sb.append(brd.getString("TYPE.D_"));
				sb.append("-");
				sb.append("D");
				sb.append("-");
				sb.append((int)height);
	
				int i0 = (int)depth;			
				sb.append("/");
				if(depth != i0)
					sb.append(depth);
				else
					sb.append(i0);
				sb.append("-");
				sb.append(System180.appearanceCode(appearanceId));
				if(options != null)
				{
					for(int i = 0; i < options.size(); i++)
					{
						sb.append(" " + brd.getString("OPTION." + options.get(i).getCode()));
					}
				}
			}
			catch(MissingResourceException ex)
			{
			}	
			
			cachedHash = sb.toString();
			cachedLocale = loc;
		}
		
		return cachedHash;
	}
	
	@Override
	public String getBaseKey()
	{
		if(cachedKey == null)
		{
			StringBuilder sb = new StringBuilder("D_");
			sb.append(padToFourDigits(height));
			int i0 = (int)depth;
			sb.append(padToFourDigits(i0));
			// Depth 27.5 adds .5 after the padded 27; only one decimal digit is kept.
			if(depth != i0)
			{
				sb.append('.');
				sb.append(((int)(depth * 10)) - (i0 * 10));
			}
			padTo(sb, 14);		
			sb.append(System180.appearanceCode(appearanceId));
			if(options != null)
			{
				for(int i = 0; i < options.size(); i++)
				{
					sb.append("|" + options.get(i).getCode());
				}
			}
			cachedKey = sb.toString();
		}
	
		return cachedKey;
	}
		
	@Override
	protected void restoreState(HashMap mp, int version)
	{				
		// Depth must be restored before the correction below adjusts it. The check reads
		// System180.loadedVersion, not the version argument.
		super.restoreState(mp, version);	
		
		// files saved before 8.4.9.9 stored a larger depth
		if(!System180.isVersionAtLeast(System180.loadedVersion, "8.4.9.9"))
			depth -= 4f;
	}
	
}
