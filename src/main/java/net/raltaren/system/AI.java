/*
 * Models a fixed-appearance side wall piece whose depth selects an integer kind of 300, 400 or 550
 * (0x12C, 0x190, 0x226). The kind shifts geometry points in applyCoordinateList and appears in
 * both the localized name and the prefix key. Those two strings are built once and cached.
 * getStateMap and restoreState carry kind and twoSided under keys 162 and 164. Only code 514 can
 * set the appearance, and applyAppearance ignores external appearances.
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
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class AI extends Component2 implements Externalizable
{
	private static final long serialVersionUID = 0L;

	int kind=300;
    protected boolean twoSided;

	public AI() {}

	public AI(float w,  float h, float d,  AxisAngle4f r, Vector3f t, int m) 
	{
		super();

		locked=true;
		width=w;
		height=h;
		depth=d;
		rotation=r;
		translation=t;

		// The m argument is not used; the material code is always 256, which getLocalizedName maps
		// through System180.getProductCode.
		appearanceCode = 256;		

		initGroups(shapeCount);

		if(rotation!=null)
			transform.setRotation(rotation);

		if(translation!=null)
			transform.setTranslation(translation);
			
		// Rotation and translation are written into transform first, so the group gets both at
		// once.
		transformGroup.setTransform(transform);
  }

	@Override
	public void resetAppearance()
	{
		shapes[0].setAppearance(AppearanceFactory.sideWallAppearance);
	}

	/**
	 * 514 ist nicht überschreibbar
	 */
	@Override
	public void setAppearance(int code, int flags, CompoundEdit edit)
	{
		// A request with bit 1 of flags set is ignored unless bit 2 is also set and code is 514, so only
		// code 514 can replace the appearance. Requests without bit 1 always pass.
		if((flags&1)==1 && ((flags&2)==0 || code!=514))
				return;

		super.setAppearance(code,flags,edit);
	}
	
	@Override
	public void applyAppearance(Appearance a, int faces)	
	{
	}	

	@Override
	public void resize(float dw, float dh, float dd, CompoundEdit edit)
	{
		if(dd!=0f)
		{
			float tdd=depth+dd;

			// Uses the depth after the resize. For example, depth 300 plus dd 40 gives 340, so
			// kind is 300; a two-sided 870 gives 400; any other depth, such as 600, gives 550.
			kind = (tdd==340.0f || (twoSided && tdd==690.0f) ? 0x12C :
							(tdd==430.0f || (twoSided && tdd==870.0f) ? 0x190 : 0x226));
		}
	
		super.resize(dw,dh,dd,edit);
	}


	@Override
	public void applyCoordinateList(ArrayList coordList, int f)
	{
		// Half of the width beyond 360. For example, width 450 gives 45.
		float w = (width-360.0f) / 2;
	
		for (int i=0; i<coordList.size(); i++)
		{
			Point3f p = (Point3f)coordList.get(i);

				// With kind 400, points right of x 60 move by +100; with kind 300 they stay put.
				if((f&1)!=0 && (p.x > 60.0f))
					p.x+=kind-0x12C;
				
				if((f&4)!=0)
				{
		    		// Points beyond ±60 in z move outward by w, and points within that band are
		    		// unchanged.
		    		p.z+= p.z > 60.0f ? w : (p.z < -60.0f ? -w : 0.0f);
				}
	    }
	}

	@Override
	public String getLocalizedName(Locale locale)
    {
		// The label is built on first call and then reused, so a later change to width, kind or
		// suffix does not show. A missing bundle key stops the build, and the partial text is
		// cached.
		if(cachedLabel==null)
		{
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale); 
			StringBuilder b = new StringBuilder();
			
			try
			{
				b.append(bundle.getString("TYPE.AI"));				
				b.append('-');
				b.append("IAI");
				b.append('-');
				b.append((int)width);
				b.append('/');
				b.append(180);
				b.append('/');
				b.append(kind);
				b.append('-');
				b.append(bundle.getString("MATERIAL."+System180.getProductCode(appearanceCode)));

				if(suffix!=null)
				{
					b.append('-');
					b.append(bundle.getString("SUFFIX."+suffix));
				}
			}
			catch(MissingResourceException ignoreAndContinue) {}

			cachedLabel=b.toString();
		}

        return cachedLabel;
    }

	@Override
	public String getPrefix()
	{
	  	// The key is cached the same way; for example, width 450 and kind 400 give "AI" plus the
	  	// padded 450, 180 and 400, then "_S".
	  	if(key==null)
	  	{
    		StringBuilder b = new StringBuilder("AI");
			b.append(padToFourDigits(width));
			b.append(padToFourDigits(180.0f));
			b.append(padToFourDigits(kind));
			b.append("_S");

			if(suffix!=null)
				b.append(suffix);

  			key=b.toString();
		}

		return key;
	}

    @Override
    protected HashMap getStateMap()
    {
      HashMap map = super.getStateMap();

		  map.put(162, kind);
		  map.put(164, twoSided);

      return map;
    }

	@Override
	protected void  restoreState(HashMap map, int count)
	{
		Integer i=(Integer)map.get(162);
		if(i!=null)
			kind=i;

		Boolean b=(Boolean)map.get(164);
		if(b!=null)
			twoSided=b;

		// The count argument is ignored; shapeCount is passed on instead.
		super.restoreState(map, shapeCount);
	}
}
