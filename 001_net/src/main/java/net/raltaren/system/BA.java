package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Geometry;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.Point3f;

/**
 * A panel built as graph variant 3 that adds a C4 part each time parseCode runs.
 */
public class BA extends ShapeB
implements Externalizable
{
private static final long serialVersionUID=0l;
protected int variant=3;

/** Constructs a new BA type panel. */
public BA()
{
}

/**
 * Unlike B8, no rotation or position is applied here.
 */
public BA(float width,float depth,int appearanceCode)
{
	selected=true;
	this.width=width;
	this.depth=depth;
	this.appearanceCode=appearanceCode;
	
	buildGraph(variant);
}

/** Sets up the geometry and appearance and adds a C4 part on this layer. */
public void parseCode(String code,CompoundEdit edit)
{
	// The code argument does not affect geometry, and -1 is passed as the library variant.
	setShapeGeometry(ShapeLibrary.getGeometry(getTypeName(),-1,this));
	refreshAppearance();
	
	// Each call adds another C4 on this layer, recorded in the caller's edit, so repeated calls
	// stack children.
	C4 child=new C4();
	child.setLayer(layer);
	addC(child,edit);
}

/**
 *  Refreshes this component's appearance.
 */
@Override
public void refreshAppearance()
{
	String t=getTypeName();
	shapes[0].setAppearance(ShapeLibrary.getAppearance(t,appearanceCode));
	shapes[1].setAppearance(ShapeLibrary.frameAppearance);
	shapes[2].setAppearance(ShapeLibrary.plainAppearance);
}

/**
 *  Set the appearance of this object according to the flags.
 *
 *@param appearanceCode The mesh appearance constant.
 *@param appearanceFlags The mask.
 *@param edit CompoundEdit edit to add to.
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
 *  Performs a type-specific operation on the specified list of points (usually
 *  an outline), according to the mask specified.
 *
 *@param points The original list of points.
 *@param flags The mask.
 */
@Override
public void onList(ArrayList points,int flags)
{
	// Depth drives x and width drives z. For example, depth 430 and width 900 move x by 0 and z by
	// 90 outward. Points at exactly 0 move negative, and points are changed in place.
	float extraDepth=(depth-430f)/2f;
	float extraWidth=(width-720f)/2f;
	
	// Move each point outward by the extra size on its side.
	for(int i=0;i<points.size();i++)
	{
		Point3f point=(Point3f)points.get(i);
		
		point.x+=point.x>0?extraDepth:-extraDepth;
		point.z+=point.z>0?extraWidth:-extraWidth;
	}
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
	// This runs after super so that shapes[2] always ends with the BA_2 geometry.
	shapes[2].setGeometry(ShapeLibrary.getGeometry("BA_2",7,this));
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
	// The label is cached for the first locale asked. A missing SUFFIX entry still caches the
	// label without it.
	if(cachedLabel==null)
	{
		// Get a resource bundle using the locale specified.
		ResourceBundle bundle=ResourceBundle.getBundle("AT",locale);
		StringBuffer buffer=new StringBuffer();
		try
		{
			buffer.append(bundle.getString("TYPE.BA"));
			
			buffer.append('-');
			buffer.append("BS");
			buffer.append('-');
			buffer.append((int)width);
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
		StringBuffer buffer=new StringBuffer("BA");
		buffer.append(formatFourDigits(width));
		buffer.append(formatFourDigits(depth));
		buffer.append("____");
		buffer.append(System180.lookup(appearanceCode));
		// The suffix is appended with no separator.
		if(suffix!=null)
			buffer.append(suffix);
		
		cachedId=buffer.toString();
	}
	
	return cachedId;
}


@Override
protected void restoreState(HashMap state,int variant)
{
	// The variant argument is ignored, and state is always restored as variant 3.
	super.restoreState(state,this.variant);
}
}
