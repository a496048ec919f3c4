package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A panel built as graph variant 5. It accepts only the PB0301 option, which adds four C5 parts
 * and switches the mesh appearance.
 */
public class B8 extends B2
implements Externalizable
{
private static final long serialVersionUID=0l;

/**
 * Field initializers run before the constructor body, so buildGraph at construction and
 * restoreState both see 5.
 */
protected int variant=5;


/** Constructs a new B8 type panel. */
public B8()
{
}

public B8(float width,float height,float depth,AxisAngle4f rotation,
		Vector3f position,int appearanceCode)
{
	selected=true;
	this.width=width;
	this.height=height;
	this.depth=depth;
	this.rotation=rotation;
	this.position=position;
	this.appearanceCode=appearanceCode;
	
	buildGraph(variant);
	
	if(rotation!=null)
		transform.setRotation(rotation);
	if(position!=null)
		transform.setTranslation(position);
	outerGroup.setTransform(transform);
}

/** Applies the supplied code string to this panel. */
@Override
public void parseCode(String code,CompoundEdit edit)
{
	// The result is unused; a code shorter than six characters throws.
	code.substring(code.length()-6);
	
	// The float comparison is exact, so only a depth of exactly 870 sets twoVariant. The
	// appearance is reapplied afterwards.
	twoVariant=depth==870f;
	reapplyAppearance();
}

/**
 *  Refreshes this component's appearance; the mesh appearance depends on
 *  whether the PB0301 option is present.
 */
@Override
public void refreshAppearance()
{
	// The mesh type defaults to 2561 and becomes 2577 when any linked option has code PB0301. Only
	// shapes[2] uses it.
	int meshType=2561;
	if(links!=null)
		for(int index=0;index<links.size();index++)
			if(((Option)links.get(index)).getCode().equals("PB0301"))
				meshType=2577;
	
	String t=getTypeName();
	shapes[0].setAppearance(ShapeLibrary.getAppearance(t,appearanceCode));
	shapes[1].setAppearance(ShapeLibrary.frameAppearance);
	shapes[2].setAppearance(ShapeLibrary.getAppearance(t,meshType));
	shapes[3].setAppearance(ShapeLibrary.plainAppearance);
	shapes[4].setAppearance(ShapeLibrary.plainAppearance);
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
		// Reached when bit 1 is set and either bit 2 is clear or appearanceCode has neither 2 nor
		// 4 set. For example, flags 3 with code 8 returns, while flags 3 with code 2 goes on.
		return;
	}
	
	super.setAppearance(appearanceCode,appearanceFlags,edit);
}

/**
 *  Does nothing for this type.
 *
 *@param appearance The appearance to set.
 *@param flags The mask.
 */
@Override
public void applyAppearance(Appearance appearance,int flags)
{
}

/** Returns the "nominal" width of this type; used in print functions. */
@Override
protected float computeWidth()
{
	// The reported width comes from depth, not width. Depth 870 with twoVariant set gives 430, and
	// depth 430 gives 430.
	return twoVariant&&depth==870f?430f:depth;
}

/**
 *  Resizes this Component2, using the delta dimensions supplied.
 *
 *@param deltaWidth X dimension.
 *@param deltaHeight Y dimension.
 *@param deltaDepth Z dimension.
 */
@Override
public void resize(float deltaWidth,float deltaHeight,float deltaDepth)
{
	// A zero resize returns before the caches are cleared or the panel moves.
	if(deltaWidth==0f&&deltaHeight==0f&&deltaDepth==0f)
		return;
	
	width+=deltaWidth;
	height+=deltaHeight;
	
	if(deltaDepth!=0f)
	{
		depth+=deltaDepth;
		
		twoVariant=depth==870f;
	}
	
	// The key and label are built from width and computeWidth, so both caches must be cleared
	// after any size change.
	cachedId=null;
	cachedLabel=null;
	
	// Only the width delta moves the panel, by half of it along z. For example, deltaWidth 90
	// shifts it 45. No edit is passed, so the move is not recorded.
	translate(0f,0f,deltaWidth/2f,null); // Adjust position to account for change.
	
	reapplyAppearance();
}

/**
 *  Sets the geometry of the shapes of this panel.
 *
 *@param go Geometry of the first shape.
 */
@Override
public void setShapeGeometry(Geometry go)
{
	// At least five shapes are needed. The appearance is refreshed only after all geometries are
	// set.
	shapes[0].setGeometry(go);
	shapes[1].setGeometry(ShapeLibrary.getGeometry("B8_1",5,this));
	shapes[2].setGeometry(ShapeLibrary.getGeometry("B8_2",5,this));
	shapes[3].setGeometry(ShapeLibrary.getGeometry("B8_3",4,this));
	shapes[4].setGeometry(ShapeLibrary.getGeometry("B8_4",4,this));
	
	refreshAppearance();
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
	// extraWidth uses computeWidth and extraDepth uses the width field. For example, computeWidth
	// 430 and width 870 give 125 and 345.
	float extraWidth=(computeWidth()-180f)/2f;
	float extraDepth=(width-180f)/2f;
	
	for(int i=0;i<vertices.length;i++)
	{
		// Each point moves away from zero on its axis, and a coordinate of exactly 0 moves
		// negative. Flags combine, and flag 0x10 shifts every z by (width-18)/2 regardless of
		// sign, which is 206 for width 430.
		if((flags&1)!=0)
			vertices[i].x+=vertices[i].x>0?extraWidth:-extraWidth;
		if((flags&4)!=0)
			vertices[i].z+=vertices[i].z>0?extraDepth:-extraDepth;
		if((flags&0x10)!=0)
			vertices[i].z+=(width-18f)/2f;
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
	// Same rules as onPoints. The list must hold only Point3f, and the points are changed in
	// place.
	float extraWidth=(computeWidth()-180f)/2f;
	float extraDepth=(width-180f)/2f;
	
	for(int i=0;i<points.size();i++)
	{
		Point3f point=(Point3f)points.get(i);
		if((flags&1)!=0)
			point.x+=point.x>0?extraWidth:-extraWidth;
		if((flags&4)!=0)
			point.z+=point.z>0?extraDepth:-extraDepth;
		if((flags&0x10)!=0)
			point.z+=(width-18f)/2f;
	}
}

/**
 *  Adds the PB0301 option together with four C5 parts.
 *
 *@param option PB0301 reference option.
 *@param edit CompoundEdit to add to.
 */
@Override
public void addOption(Option option,CompoundEdit edit)
{
	// Only the PB0301 option is accepted.
	if(option.getCode().equals("PB0301"))
	{
		if(links==null)
			links=new ArrayList();
		
		// A repeated add is ignored, so this method never duplicates the C5 parts.
		if(!links.contains(option))
		{
			links.add(option);
			// The refresh follows the linking so that shapes[2] picks up mesh type 2577.
			refreshAppearance();
			
			// Two expanded parts, then two parts carrying the option.
			Component2 handle=new C5(width,81f,2561);
			
			handle.setExpanded(true);
			// Child parts are added without an edit; only super.addOption receives the caller's
			// edit.
			addC(handle,null);
			
			handle=new C5(width,82f,2561);
			
			handle.setExpanded(true);
			addC(handle,null);
			
			handle=new C5(width,81f,2561);
			
			handle.addOption(option,null);
			addC(handle,null);
			
			handle=new C5(width,82f,2561);
			
			handle.addOption(option,null);
			addC(handle,null);
			
			super.addOption(option,edit);
		}
	}
}

/**
 *  Removes the PB0301 option and the C5 parts of this panel.
 *
 *@param option PB0301 reference option.
 *@param edit CompoundEdit to add to.
 */
@Override
public void removeOption(Option option,CompoundEdit edit)
{
	// Only the PB0301 option is handled.
	if(option.getCode().equals("PB0301")&&links!=null)
	{
		for(int index=0;index<links.size();index++)
		{
			Option o=(Option)links.get(index);
			if(o.equals(option))
			{
				// Every C5 child is removed, not only those made by addOption.
				links.remove(o);
				
				// Remove every C5 child of this panel.
				if(childGroup!=null)
				{
					Component2 c=null;
					Enumeration e=childGroup.getAllChildren();
					while(e.hasMoreElements())
					{
						c=(Component2)e.nextElement();
						if(c instanceof C5)
							removeC(c,null);
					}
				}
				
				refreshAppearance();
			}
		}
		
		// This is called even if the option was not linked, but never when links is null.
		super.removeOption(option,edit);
	}
}

/**
 *  Tests whether this Component2 can accept the supplied width.
 *
 *@param newWidth The new width to check for acceptance.
 *@param flags The mask.
 *@return True if this Component2 can accept the supplied width.
 */
@Override
public boolean canAccept(float newWidth,int flags)
{
	return B8.isStandardWidth(newWidth,flags);
}

/**
 *  Tests whether the supplied width is one of the widths of this type.
 *
 *@param newWidth The new width to check for acceptance.
 *@param flags The mask.
 *@return True if the width is 430 or 870.
 */
public static boolean isStandardWidth(float newWidth,int flags)
{
	// Only an exact float match on 430 or 870 passes, and flags are ignored.
	return newWidth==430f|newWidth==870f;
}

/**
 *  Tests whether the area specified (by the given side) can be detached
 *  without changing to another type.
 *
 *@param theSide The side where to test detaching the component.
 *@param flags The mask.
 *@return True if this Component2 can detach the area specified.
 */
@Override
public boolean canDetach(float theSide,int flags)
{
	return B8.isValidDimension(theSide,flags);
}

/**
 *  Tests whether the area specified (by the given side) can be detached
 *  without changing to another type.
 *
 *@param theSide The side where to test detaching the component.
 *@param flags The mask.
 *@return True if the area specified can be detached.
 */
public static boolean isValidDimension(float theSide,
		int flags)
{
	// With flag 0x10 only the listed sizes are allowed.
	if((flags&0x10)!=0)
	{
		// Flag 0x10 is tested first and wins over the others, passing only multiples of 90 from
		// 360 to 900. Flag 0x100 or 0x1000 alone accepts any side, and no flag rejects.
		return theSide==360f|theSide==450f|theSide==540f|theSide==630f|
				theSide==720f|theSide==810f|theSide==900f;
	}
	
	else if((flags&0x100)!=0)
	{
		return true;
	}
	
	else if((flags&0x1000)!=0)
	{
		return true;
	}
	
	return false;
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
	// The label is cached without regard to locale, so the first locale used sticks until resize
	// clears it. A missing key leaves the label cut short at that point, and it is cached that
	// way.
	if(cachedLabel==null)
	{
		// Get a resource bundle using the locale specified.
		ResourceBundle bundle=ResourceBundle.getBundle("AT",locale);
		StringBuffer buffer=new StringBuffer();
		try
		{
			buffer.append(bundle.getString("TYPE.B8"));
			
			buffer.append('-');
			buffer.append("SFA");
			buffer.append('-');
			buffer.append((int)width);
			buffer.append('/');
			buffer.append((int)computeWidth());
			buffer.append('-');
			buffer.append(bundle.getString("MATERIAL."+
					System180.lookup(appearanceCode)));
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
	// The key is cached until resize clears it. Its layout is "B8", width, computeWidth, four
	// underscores, then the material code.
	if(cachedId==null)
	{
		StringBuffer buffer=new StringBuffer("B8");
		buffer.append(formatFourDigits(width));
		buffer.append(formatFourDigits(computeWidth()));
		buffer.append("____");
		buffer.append(System180.lookup(appearanceCode));
		
		cachedId=buffer.toString();
	}
	
	return cachedId;
}


@Override
protected void restoreState(HashMap state,int variant)
{
	// The variant argument is ignored, and state is always restored as variant 5.
	super.restoreState(state,this.variant);
}
}
