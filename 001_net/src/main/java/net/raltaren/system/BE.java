package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Node;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A panel mirrored by its suffix, LEFT or RIGHT. The suffix is compared by reference, so it must
 * come from mapString.
 */
public class BE extends Component2
implements Externalizable
{
private static final long serialVersionUID=0l;

/**
 * Compared with ==, so equal strings from elsewhere only match after mapString returns these
 * instances.
 */
static final String LEFT="L";
static final String RIGHT="R";


/** Constructs a new BE type panel. */
public BE()
{
}

public BE(float width,float height,float depth,AxisAngle4f rotation,
		Vector3f position,int appearanceCode,String config)
{
	this.width=width;
	this.height=height;
	this.depth=depth;
	this.rotation=rotation;
	this.position=position;
	this.appearanceCode=appearanceCode;
	
	buildGraph(shapeCount);
	
	if(rotation!=null)
		transform.setRotation(rotation);
	if(position!=null)
		transform.setTranslation(position);
	outerGroup.setTransform(transform);
	
	// The suffix must be set first, since getTypeName picks the geometry by suffix.
	setSuffix(mapString(config),null);
	setShapeGeometry(ShapeLibrary.getGeometry(getTypeName(),-1,this));
	refreshAppearance();
}

/**
 *  Performs an update of this component, using the mask supplied.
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
	
	// Old shadows are always removed. A new one is added only with flag 1 and a LEFT or RIGHT
	// suffix.
	if((flags&1)!=0)
	{
		// Inset of the outline from the edges.
		int shift=5;
		
		// The outline sits at height/2-size, inset by 5. LEFT and RIGHT swap which far corner
		// takes z -depth and which takes -shift.
		if(suffix==LEFT)
		{
			innerGroup.addChild(new ShadowGroup(new Point3f[]{new Point3f(shift,
					height/2f-size,-(width-shift)),new Point3f(depth-shift,
					height/2f-size,-(width-shift)),new Point3f(depth-shift,
					height/2f-size,-depth),new Point3f(shift,height/2f-size,
					-shift)}));
		}
		else if(suffix==RIGHT)
		{
			innerGroup.addChild(new ShadowGroup(new Point3f[]{new Point3f(shift,
					height/2f-size,-(width-shift)),new Point3f(depth-shift,
					height/2f-size,-(width-shift)),new Point3f(depth-shift,
					height/2f-size,-shift),new Point3f(shift,height/2f-size,
					-depth)}));
		}
	}
}

/**
 *  Maps the supplied code to the shared LEFT or RIGHT constant.
 *
 *@param code the type, or alignment.
 *@return The mapped shape (type) of the supplied code.
 */
@Override
protected String mapString(String code)
{
	if(code!=null)
	{
		// The shared constants are returned so that == tests hold. Other codes, and null, pass
		// through unchanged and then take the RIGHT branches.
		if(code.equals(LEFT))
			return LEFT;
		if(code.equals(RIGHT))
			return RIGHT;
	}
	return code;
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

/** Returns the base type name for this object. */
@Override
public String getTypeName()
{
	// Any suffix that isn't LEFT, including null, gives BE_R.
	return suffix==LEFT?"BE_L":"BE_R";
}

/**
 *  Performs a type-specific operation on the specified vertex array (usually
 *  an outline), according to the mask specified.
 *
 *@param vertices The original array of points.
 *@param flags The mask.
 */
@Override
public void onPoints(Point3f[] vertices,int flags)
{
	for(int i=0;i<vertices.length;i++)
	{
		// Exact template coordinates are matched, so only points not yet moved are adjusted, each
		// at most once. For example, with depth 90 and width 180, (82,83) keeps x 82 and gets z
		// 166 for LEFT and 90 otherwise.
		if(vertices[i].x==82f&&vertices[i].z==7f)
		{
			vertices[i].x+=depth-90f;
		}
		else if(vertices[i].x==82f&&vertices[i].z==83f)
		{
			vertices[i].x+=depth-90f;
			if(suffix==LEFT)
				vertices[i].z+=width-97f;
			else
				vertices[i].z+=width-depth-83f;
		}
		else if(vertices[i].x==8f&&vertices[i].z==83f)
		{
			if(suffix==LEFT)
				vertices[i].z+=width-depth-83f;
			else
				vertices[i].z+=width-97f;
		}
	}
}

/**
 *  Performs a type-specific operation on the specified list of points (usually
 *  an outline), according to the mask specified.
 *
 *@param points The original list of points.
 *@param flags The mask.
 */
@Override
public void onList(ArrayList points,int flags)
{
	for(int i=0;i<points.size();i++)
	{
		Point3f point=(Point3f)points.get(i);
		// Same rules as onPoints, applied in place to a Point3f list.
		if(point.x==82f&&point.z==7f)
		{
			point.x+=depth-90f;
		}
		else if(point.x==82f&&point.z==83f)
		{
			point.x+=depth-90f;
			if(suffix==LEFT)
				point.z+=width-97f;
			else
				point.z+=width-depth-83f;
		}
		else if(point.x==8f&&point.z==83f)
		{
			if(suffix==LEFT)
				point.z+=width-depth-83f;
			else
				point.z+=width-97f;
		}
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
			buffer.append(bundle.getString("TYPE.BE"));
			buffer.append('-');
			buffer.append("B2");
			// Width minus depth, rounded to one decimal. For example, 600.25 and 90 give 510.3.
			float ah=Math.round((width-depth)*10)/10f;
			buffer.append('-');
			buffer.append(ah);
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
		StringBuffer buffer=new StringBuffer("BE");
		// The whole part of width less depth is formatted first. A fractional width then adds its
		// first decimal, truncated, so width 600.5 appends ".5".
		int i=(int)width;
		buffer.append(formatFourDigits(i-depth));
		
		// Append the first decimal of a fractional width.
		if(width!=i)
		{
			buffer.append('.');
			buffer.append((int)(width*10)-i*10);
		}
		
		buffer.append(formatFourDigits(depth));
		
		padBuffer(buffer,14);
		buffer.append(System180.lookup(appearanceCode));
		if(suffix!=null)
			buffer.append(suffix);
		
		cachedId=buffer.toString();
	}
	
	return cachedId;
}
}
