package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Geometry;
import javax.media.j3d.Node;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A panel built as graph variant 2 whose outline is shifted along x by width minus depth.
 */
public class BL extends Component2
implements Externalizable
{
private static final long serialVersionUID=0l;
protected int variant=2;

/** Constructs a new BL type panel. */
public BL()
{
}

public BL(float width,float height,float depth,AxisAngle4f rotation,
		Vector3f position,int appearanceCode)
{
	super(width,height,depth,rotation,position,appearanceCode);
}

/**
 *  Update this BL component.
 *
 *@param size Size of shadow component.
 *@param flags Mask specifying any properties of update.
 */
@Override
public void onUpdate(float size,int flags)
{
	// Remove the existing shadow component from this object.
	Object o=null;
	Enumeration e=innerGroup.getAllChildren();
	while(e.hasMoreElements())
	{
		o=e.nextElement();
		if(o instanceof ShadowGroup)
			innerGroup.removeChild((Node)o);
	}
	
	if((flags&1)!=0)
	{
		int overlap=0;
		float dd=(depth/2f)-overlap;
		float dw=(width/2f)-overlap;
		float dh=(height/2f)-size;
		// The outline is shifted by -(width-depth) in x to match onPoints. For example, width 900
		// and depth 180 put the left edge at x -720.
		float dO=width-depth;
		innerGroup.addChild(new ShadowGroup(new Point3f[]{new Point3f(depth-dO,
				dh,-width),new Point3f(depth,dh,-depth),
				new Point3f(depth,dh,0),new Point3f(-dO,dh,0),
				new Point3f(-dO,dh,-width)}));
	}
}

/**
 *  Set the appearance of this object according to the flags.
 *
 *@param appearanceCode The corresponding mesh appearance.
 *@param appearanceFlags The mask.
 *@param edit CompoundEdit edit to add this change to.
 */
@Override
public void setAppearance(int appearanceCode,int appearanceFlags,
		CompoundEdit edit)
{
	// Ignore selection-only requests that don't apply to this panel.
	if((appearanceFlags&1)==1
			&&((appearanceFlags&2)==0||
			(appearanceCode&6)==0))
	{
		return;
	}
	
	super.setAppearance(appearanceCode,appearanceFlags,edit);
}

/**
 *  Sets the geometry of the shapes of this panel.
 *
 *@param go Geometry of the first shape.
 */
@Override
public void setShapeGeometry(Geometry go)
{
	super.setShapeGeometry(go);
	// This runs after super so that shapes[1] ends with the BL_1 geometry.
	shapes[1].setGeometry(ShapeLibrary.getGeometry("BL_1",7,this));
}

/**
 *  Performs a type-specific operation on the specified vertex array (usually
 *  an outline), according to the mask specified.
 *
 *@param vertices The original vertices to alter.
 *@param flags The mask specifying how to alter the vertices.
 */
@Override
public void onPoints(Point3f[] vertices,int flags)
{
	for(int i=0;i<vertices.length;i++)
	{
		// These are exact template coordinates from a 180 size. Each point takes at most one
		// branch, and the broad x>90, z>90 test comes after the exact matches. With width 900 and
		// depth 180, (27,6) gets x 732, then 12 after the final shift.
		if(vertices[i].x==27f&&vertices[i].z==6f)
		{
			vertices[i].x+=width-15f-depth;
		}
		else if(vertices[i].x==7f&&vertices[i].z==26f)
		{
			vertices[i].z+=width-15f-depth;
		}
		else if(vertices[i].x==7f&&vertices[i].z==172f)
		{
			vertices[i].z+=width-180f;
		}
		else if(vertices[i].x>90f&&vertices[i].z>90f)
		{
			vertices[i].x+=width-180f;
			vertices[i].z+=width-180f;
		}
		else if(vertices[i].x==173f&&vertices[i].z==6f)
		{
			vertices[i].x+=width-180f;
		}
		// This applies to every point, matched or not, after the template shift. For example,
		// width 900 and depth 180 move each point by -720.
		vertices[i].x-=(width-depth);
	}
}

@Override
public void onList(ArrayList points,int flags)
{
	for(int i=0;i<points.size();i++)
	{
		Point3f point=(Point3f)points.get(i);
		// Same rules as onPoints, applied in place to a Point3f list.
		if(point.x==27f&&point.z==6f)
		{
			point.x+=width-15f-depth;
		}
		else if(point.x==7f&&point.z==26f)
		{
			point.z+=width-15f-depth;
		}
		else if(point.x==7f&&point.z==172f)
		{
			point.z+=width-180f;
		}
		else if(point.x>90f&&point.z>90f)
		{
			point.x+=width-180f;
			point.z+=width-180f;
		}
		else if(point.x==173f&&point.z==6f)
		{
			point.x+=width-180f;
		}
		point.x-=(width-depth);
	}
}

/**
 *  Returns the name of this type of component, localized.
 *
 *@param locale the locale for which to get the name.
 *@return the name of this type of component, localized.
 */
@Override
public String getLocalizedName(Locale locale)
{
	// The label is cached for the first locale used until cachedLabel is cleared.
	if(cachedLabel==null)
	{
		// Get a resource bundle using the locale specified.
		ResourceBundle bundle=ResourceBundle.getBundle("AT",locale);
		StringBuffer buffer=new StringBuffer();
		try
		{
			buffer.append(bundle.getString("TYPE.BL"));
			buffer.append('-');
			buffer.append("BHL");
			buffer.append('-');
			buffer.append((int)(width-depth));
			buffer.append('/');
			buffer.append((int)depth);
			// Depth appears twice, matching getKey.
			buffer.append('/');
			buffer.append((int)depth);
			buffer.append('-');
			buffer.append(bundle.getString("MATERIAL."+
					System180.lookup(appearanceCode)));
			if(suffix!=null)
			{
				buffer.append('-');
				buffer.append(bundle.getString("SUFFIX."+suffix));
			}
		}
		catch(MissingResourceException e)
		{
		}
		cachedLabel=buffer.toString();
	}
	
	return cachedLabel;
}

/**
 *  Code for this type of Component2.
 *
 *@return Code for this Component2.
 */
@Override
public String getKey()
{
	if(cachedId==null)
	{
		StringBuffer buffer=new StringBuffer("BL");
		// There is no underscore padding, unlike B8 and BA, and depth is written twice.
		buffer.append(formatFourDigits(width-depth));
		buffer.append(formatFourDigits(depth));
		buffer.append(formatFourDigits(depth));
		buffer.append(System180.lookup(appearanceCode));
		if(suffix!=null)
			buffer.append(suffix);
		
		cachedId=buffer.toString();
	}
	
	return cachedId;
}

@Override
protected void restoreState(HashMap state,int variant)
{
	// The variant argument is ignored, and state is always restored as variant 2.
	super.restoreState(state,this.variant);
}
}
