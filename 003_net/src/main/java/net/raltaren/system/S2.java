package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;

/**
 * The S2 class contains geometry and attributes for segments of type S of the object.
 */

public class S2 extends ShapeNode implements Externalizable, SelectionEditor, Describable
{
	private static final long serialVersionUID = 0L;

	/*
	 * The following fields supply additional information for serialization.
	 */
	
	// The number of parts
	protected int partCount = 3;
	
	// Additional group node containing selectable option switch groups
	protected OptionSwitchGroup switchGroup;

	// Depth from which the segment counts as mirrored
	public static int maxSize = 600;

	// Suffix constants
	static final String EMPTY       = "";
	/**
	 * Suffixes are compared with == throughout this class, so a stored suffix must be one of these
	 * constants, and transformString maps equal strings onto them. The first character belongs to
	 * the z < 0 side and the second to the other side, as read by isOpenAt and flipSide.
	 */
	static final String BACK_LEFT  = "B_";
	static final String LEFT_BACK  = "_B";
	static final String BACK_BOTH   = "BB";
	static final String DOOR_LEFT   = "D_";
	static final String LEFT_DOOR   = "_D";
	static final String DOOR_BOTH   = "DD";
	static final String VENT_LEFT   = "V_";
	static final String LEFT_VENT  = "_V";
	static final String VENT_BOTH   = "VV";

	// Initially unmirrored state
	boolean mirrored = false;

	/**
	 * Creates a new S2 object. This method is required for supplying serialization interfaces.
	 */
	public S2()
	{
		// This method should never be called directly.
	}
	
	/**
	 * Creates a new S2 object with the specified height, depth, and appearance index.
	 *
	 * @param height The height of the segment
	 * @param depth The horizontal depth of the segment
	 * @param appearanceId The appearance ID of the segment
	 * @see Appearances
	 */
	public S2(float height, float depth, int appearanceId)
	{
		// Set mandatory groups flag
		this.locked = true;
		
		// Set fields
		this.height = height;
		// Depth decides mirroring below, and at 600 or more the segment starts mirrored.
		this.depth = depth;
		this.appearanceId = appearanceId;
		
		// Set up branch graph
		this.initGraph(this.partCount);

		// Set mirrored state
		this.mirrored = this.depth < S2.maxSize ? false : true;
	}

    /**
     * Initializes this node by delegating creation of shapes and transformations to the
     * superclass and then creating the option switch group.
     *
     * @param numParts The number of parts/shapes to create
     */
    @Override
    protected void initGraph(int numParts)
    {
    	// Create transformations and shapes
    	super.initGraph(numParts);
		
    	// Create the option switch group
    	this.clearSelection();
    }

	/*
	 * Methods for managing product parts
	 */

    /**
	 * Returns the short display name.
	 *
	 * @return The short display name.
	 * @see #getKey()
	 */
    @Override
    public String getDisplayName()
    {
    	return "S";
    }
    
    /**
	 * Returns a key describing the receiver in brief notation regarding type, height, appearance,
	 * options and suffix.
	 *
	 * @return The receiver's description.
	 * @see #getKey()
	 * @see #getLocalizedName(Locale)
	 */
    @Override
    public String getDescription()
    {
    	// Empty string buffer
    	StringBuilder builder = new StringBuilder();
    	
    	// Full key without width
    	builder.append(this.getBaseKey());
    	
    	// Options separated by underscore
    	String options = this.getLocalizedOptions(Locale.GERMAN, true);
    	// Options are always rendered in German here, whatever the user locale, and are appended
    	// only when non-empty.
    	if(options.length()>0)
    	{
    		builder.append("_");
    		builder.append(options);
    	}
    	
    	// Build string
    	return builder.toString();
    }

	/**
	 * Creates the option switch group with its two KD options.
	 */
	@Override
	public void clearSelection()
	{
		// Create top switch group (with two options)
		this.switchGroup = new OptionSwitchGroup(2,this.height,this.depth);
		// Each call adds a fresh switch group to shapeGroup and replaces the field, and the
		// earlier group is not removed here.
		this.shapeGroup.addChild(this.switchGroup);
		
		// KD201
	    OptionKD kd201 = new OptionKD(1,8,0.0f,0.0f,0);
		// Index 0 holds KD201 and index 1 holds KD210.
		this.switchGroup.placeOptionWithGeometry(0,kd201,Appearances.loadGeometry("CMS201",7,this));
		
		// KD210
	    OptionKD kd210 = new OptionKD(2,16,0.0f,0.0f,0);
		this.switchGroup.placeOptionWithGeometry(1,kd210,Appearances.loadGeometry("CMS210",7,this));
	}
	
	/**
	 * Activates the specified selectable options by toggling the corresponding switches. Each
	 * bit of the <code>options</code> parameter represents a state attached to an option in the
	 * group, regardless of whether or not it is currently selected. 
	 * @param options The option bit mask
	 */
	@Override
	public void setSelectedIndex(int options)
	{
		// KD mask
		if((options&1)!=0 && this.height>=180 && this.depth>=348)
			this.switchGroup.setSelectionMask(3);
		else
			this.switchGroup.setSelectionMask(0);
	}

	/**
	 * Shows and hides the switched geometry for the selected option children.
	 *
	 * @param toggle The index of the selectable option child
	 * @param key The building block catalogue key of the changed option
	 * @param edit The CompoundEdit or null if no undo manager is connected
	 */
	@Override
	public void selectCM(int toggle, String key, CompoundEdit edit)
	{
		// Let the base class handle the selection first
		super.selectCM(toggle,key,edit);

		// Check grip position
		int gripCode = 0;
		// Keys containing K set both bits, so drawers go into both grip slots. Any other key adds
		// none.
		if(key.contains("K"))
			gripCode = 3;
		
		// Get and update selected flag
		OptionCM toggleOption = this.switchGroup.options[toggle];
		int toggleWidth = toggleOption.flags;
		float toggleX = toggleOption.offsetX;
		float toggleY = toggleOption.offsetY;
		
		// isSelected holds the state before the switch is flipped below. The add branch therefore
		// runs for an option that was on when this method was called.
		boolean isSelected = this.switchGroup.isOptionOn(toggle);
		this.switchGroup.setOptionSelected(toggle,!isSelected);
		
		// Add modifications to segment options
		if(isSelected)
		{
			// Add drawers to first grip slot
			if((gripCode&1)!=0)
			{
				// Only widths 8 and 16 get a drawer, and other flag values add just the option.
				if(toggleWidth==8)
				{
					KDA drawer = new KDA(toggleWidth,1);
					drawer.setRotation(90,0,0);
					// Width-8 drawers sit at the bottom and width-16 drawers at the top, so height
					// 180 puts them at y -50.5 and 50.5. Slot one is at z -7 and slot two at +7.
					drawer.setPosition(0,-(this.height/2-39.5f),-7);
					if(Appearances.getCurrentAppearanceId()==2577)
						drawer.addOption(Appearances.appearanceOption,null);
					this.addC(drawer,null);
				}
				else if(toggleWidth==16)
				{
					KDA drawer = new KDA(toggleWidth,1);
					drawer.setRotation(-90,0,0);
					drawer.setPosition(0,this.height/2-39.5f,-7);
					if(Appearances.getCurrentAppearanceId()==2577)
						drawer.addOption(Appearances.appearanceOption,null);
					this.addC(drawer,null);
				}
			}

			// Add drawers to second grip slot
			if((gripCode&2)!=0)
			{
				if(toggleWidth==8)
				{
					KDA drawer = new KDA(toggleWidth,2);
					drawer.setRotation(90,0,0);
					drawer.setPosition(0,-(this.height/2-39.5f),7);
					if(Appearances.getCurrentAppearanceId()==2577)
						drawer.addOption(Appearances.appearanceOption,null);
					this.addC(drawer,null);
				}
				else if(toggleWidth==16)
				{
					KDA drawer = new KDA(toggleWidth,2);
					drawer.setRotation(-90,0,0);
					drawer.setPosition(0,this.height/2-39.5f,7);
					if(Appearances.getCurrentAppearanceId()==2577)
						drawer.addOption(Appearances.appearanceOption,null);
					this.addC(drawer,null);
				}
			}
			
			// Add new option
			this.addOption(toggleOption,edit);
		}
		else
		{
			// Remove drawer
			if(this.subGroup!=null)
			{
				java.util.Iterator shapes = this.subGroup.getAllChildren();
				while(shapes.hasNext())
				{
					Object node = shapes.next();
					if(node instanceof KDA)
					{
						// This removes every drawer of the option's width that has bit 1 or 2 of
						// heightUnits set.
						if(((KDA)node).widthUnits==toggleWidth &&
								(((KDA)node).heightUnits&3)!=0)
						{
							this.removeC((KDA)node,null);
						}
					}
				}
			}
			
			// Remove the option
			this.removeOption(toggleOption,edit);
		}
	}

	/*
	 * These methods manage the appearance of the shapes.
	 */

	/**
	 * Refreshes its appearance attributes. Intended to be called when the appearance ID has changed.
	 */
	@Override
	public void refreshAppearance()
	{
		// Set first shape from the appearance ID, the others to the default appearance
		super.shapes[0].setAppearance(Appearances.createAppearance(this.getShapeName(0),this.appearanceId));
		super.shapes[1].setAppearance(Appearances.defaultAppearance);
		// Shape 2 may be missing, while shapes 0 and 1 are expected to exist.
		if(super.shapes[2]!=null)
			super.shapes[2].setAppearance(Appearances.defaultAppearance);
	}

	/**
	 * Changes the appearance according to its current design specifications.
	 * This method will be applied only to leaf nodes in the branch graph.
	 *
	 * @param appearanceId The new appearance index
	 * @param branchIndex The index of the component/geometry which will be changed
	 * @param edit The CompoundEdit or null if no undo manager is connected
	 */
	@Override
	public void setAppearance(int appearanceId, int branchIndex, CompoundEdit edit)
	{
		// Skip requests that do not apply to this node
		if((branchIndex&1)==1
				&&((branchIndex&2)==0 || (appearanceId&6)==0))
		{
			// Skipped are odd branch indexes without the 2 bit, and odd ones with it when the
			// appearance ID has neither the 2 nor the 4 bit. Index 1 is thus always skipped, index
			// 3 passes for ID 2 but not for ID 8, and even indexes always pass.
			return;
		}
		
		// Update the appearance
		super.setAppearance(appearanceId,branchIndex,edit);
	}

	/**
	 * Applies an appearance attribute set to all parts.
	 *
	 * @param appearance The appearance attribute set or null
	 */
	@Override
	public void applyAppearance(Appearance appearance, int component)
	{
		// Set appearance
		if(appearance == null)
		{
			// Reset uniform appearances
			this.refreshAppearance();
		}
		else
		{
			// Set appearance of all parts
			for(int i=0;i<this.partCount;i++)
				this.shapes[i].setAppearance(appearance);
		}
	}

	/*
	 * These methods manage option geometry.
	 */

	/**
	 * Modifies the dimensions of the graph node.
	 * @param width The additional or removed width of the expanding or shrinking part
	 * @param height The additional or removed height of the expanding or shrinking part
	 * @param depth The additional or removed depth of the expanding or shrinking part
	 * @param edit The CompoundEdit or null if no undo manager is connected
	 */
	@Override
	public void resize(float width, float height, float depth, CompoundEdit edit)
	{
		// Check whether geometry must be rebuilt
		if(width==0.0f && height==0.0f && depth==0.0f)
			return;
		
		// Adjust dimensions
		super.resize(width,height,depth,edit);

		// Keep the bottom in place
		this.translate(0,height/2,0,null);
	}

	/*
	 * These methods manage various options.
	 */

	/**
	 * Registers and adds the specified option to this segment's option list. Adjusts geometry
	 * if necessary.
	 *
	 * @param option The option to be registered and added
	 * @param edit The CompoundEdit or null if no undo manager is connected
	 */
	@Override
	public void addOption(Option option, CompoundEdit edit)
	{
		// Get building block catalogue code
		String code = option.getCode();

		// Add option to option list when the option is supported by building segments of this type
		if(code.startsWith("KD"))
		{
			// Initialize option list
			if(this.options==null)
				this.options = new ArrayList();
			
			// Check whether option has already been added
			if(!this.options.contains(option))
			{
				// Add option
				this.options.add(option);
				
				// Update segment geometry
				this.rebuildGeometry();

				// Register option
				super.addOption(option,edit);
			}
		}
		else if(code.equals("PB0301") && this.subGroup!=null)	// Passed on to all children
		{
	       	// PB0301 is forwarded to every child and registered here, but it is not kept in this
	       	// segment's options list. Every child must be a ShapeNode. Codes other than KD ones
	       	// and PB0301 are ignored.
	       	java.util.Iterator elements = this.subGroup.getAllChildren();
	       	while(elements.hasNext())
	       		((ShapeNode)elements.next()).addOption(option,edit);
	       	
			// Register option
			super.addOption(option,edit);
		}
	}

	/**
	 * Removes and deregisters the specified option from this segment's option list. Adjusts
	 * geometry if necessary.
	 *
	 * @param option The option to be removed and deregistered
	 * @param edit The CompoundEdit or null if no undo manager is connected
	 */
	@Override
	public void removeOption(Option option, CompoundEdit edit)
	{
		// Get building block catalogue code
		String code = option.getCode();

		// Remove option only when the option is supported by building segments of this type
		if(code.startsWith("KD"))
		{
			// Only registered options can be removed
			if(this.options!=null)
			{
				// Remove from option list
				for(int i=0;i<this.options.size();i++)
				{
					Option o = (Option)this.options.get(i);
					
					// Remove the equal list entry
					if(o.equals(option))
					{
						this.options.remove(o);
						
						// Update segment geometry
						this.rebuildGeometry();
					}
				}
				
				// Deregister option
				super.removeOption(option,edit);
			}
		}
		else if(code.equals("PB0301") && this.subGroup!=null)	// Passed on to all children
		{
	       	java.util.Iterator elements = this.subGroup.getAllChildren();
	       	while(elements.hasNext())
	       		((ShapeNode)elements.next()).removeOption(option,edit);
	       	
			// Deregister option
			super.removeOption(option,edit);
		}
	}

	/*
	 * These methods manage the name suffix.
	 */

	/**
	 * Sets up the name suffix according to the specified slot code and the mirror state.
	 * @param wireCode Slot code (4, 8 or both as 12)
	 * @param isFlipped True if the slot positions 4 and 8 should be swapped
	 */
	public void setSuffixMode(int wireCode, boolean isFlipped)
	{
		// Store slot position
		this.slot = wireCode&12;
		
		// Default to no suffix
		String newSuffix = S2.EMPTY;
		
		// Flip physical grip position
		if(isFlipped && wireCode!=12)
			wireCode ^= 12;
		
		// Set suffix depending on mirror setting
		if(wireCode==4)	// _*
		{
			// wireCode was flipped above by XOR with 12, which swaps 4 and 8 and turns 0 into 12,
			// while slot keeps the unflipped value. Code 4 sets the second character, 8 the first
			// and 12 both. Any other code leaves no suffix.
			newSuffix = this.mirrored ? S2.LEFT_DOOR : S2.LEFT_BACK;
		}
		else if(wireCode==8)	// *_
		{
			newSuffix = this.mirrored ? S2.DOOR_LEFT : S2.BACK_LEFT;
		}
		else if(wireCode==12)	// **
		{
			newSuffix = this.mirrored ? S2.DOOR_BOTH : S2.BACK_BOTH;
		}
		
		// Set the name suffix
		this.setSuffix(newSuffix,null);
	}

	/**
	 * Modifies the end string of the product name.
	 * @param newSuffix The new end string, or null if this attribute should be cleared
	 * @param edit The CompoundEdit or null if no undo manager is connected
	 */
	@Override
	public void setSuffix(String newSuffix, CompoundEdit edit)
	{
		// Treat missing and placeholder suffixes as empty
		if(newSuffix==null || newSuffix.equals("__"))
			newSuffix = S2.EMPTY;
		
		// Modify suffix
		newSuffix = this.transformString(newSuffix);
		// Identity comparison works because transformString returns the shared constant for every
		// known suffix. An unknown suffix only compares equal when it is the very same object.
		if(this.suffix != newSuffix)
		{
			super.setSuffix(newSuffix,edit);
			this.rebuildGeometry();
		}
	}

	/**
	 * Modifies one half of the name suffix depending on the specified slot.
	 * @param slot The slot position (4 or 8)
	 * @param newSuffix The new character for the specified side
	 * @param edit The CompoundEdit or null if no undo manager is connected
	 * @see #slot
	 */
	public void setSuffixPart(int slot, String newSuffix, CompoundEdit edit)
	{
		// Starting from __ lets a single side be set on a segment with no suffix. If both sides
		// end up as _, the result is cleared to empty.
		String oldSuffix = "__";

		// Start from the current suffix if one is set
		if(this.suffix!=null && this.suffix!="")
			oldSuffix = this.suffix;
		
		// Slot 4 replaces the first character and slot 8 the second, while other slots keep the
		// suffix. With suffix _B, slot 4 and D give DB.
		if(slot==4)
			oldSuffix = newSuffix+oldSuffix.substring(1,2);
		else if(slot==8)
			oldSuffix = oldSuffix.substring(0,1)+newSuffix;
		
		// Remove empty suffix
		if(oldSuffix.equals("__"))
			oldSuffix = S2.EMPTY;
		
		// Modify suffix
		newSuffix = this.transformString(oldSuffix);
		
		if(this.suffix != newSuffix)
		{
			super.setSuffix(newSuffix,edit);
			this.rebuildGeometry();
		}
	}

	/**
	 * This method registers whether the segment is mirrored.
	 *
	 * @param mirror True if the segment should be mirrored, false otherwise
	 */
	private void setMirrored(boolean mirror)
	{
		// Check whether the object should be mirrored
		if(this.mirrored!=mirror)
		{
			// Toggle mirrored state
			this.mirrored = mirror;
			
			// Cause the cached names to be regenerated when requested
			this.cachedKey = null;
			this.cachedHash = null;
			
			// Replace name suffix by a mirrored version
			if(this.mirrored)
			{
				// Only B suffixes turn into D and back, while V and empty suffixes stay. The swap
				// matches by identity, so it relies on the suffix being one of the constants.
				this.suffix = this.suffix==S2.BACK_LEFT ? S2.DOOR_LEFT : this.suffix==S2.LEFT_BACK ? S2.LEFT_DOOR :
					this.suffix==S2.BACK_BOTH ? S2.DOOR_BOTH : this.suffix;
			}
			else
			{
				this.suffix = this.suffix==S2.DOOR_LEFT ? S2.BACK_LEFT : this.suffix==S2.LEFT_DOOR ? S2.LEFT_BACK :
					this.suffix==S2.DOOR_BOTH ? S2.BACK_BOTH : this.suffix;
			}
		}
	}

	/**
	 * This method returns the side code depending on the given point's location.
	 *
	 * @param point Product point in product coordinates
	 * @return The slot code 4 or 8, or 0 if the point is not on the stored slot's side
	 * @see #setSuffixMode(int, boolean)
	 */
	public int getSideCode(Point3d point)
	{
		int sideCode = 0;
		
		// Decide depending on the stored slot
		boolean isBack = point.z<0;
		{
			// Slot 4 answers only for points with z < 0 and slot 8 only for z >= 0. Slot 12 or 0
			// always gives 0.
			if(this.slot==4)
				sideCode = isBack ? 4 : 0;
			else if(this.slot==8)
				sideCode = isBack ? 0 : 8;
		}
		
		return sideCode;
	}

	/**
	 * Tells whether the suffix is set on the side of the specified object location. 
	 *
	 * @param point The point to check
	 * @return True if the suffix is set on the specified side, false otherwise
	 */
	public boolean isOpenAt(Point3d point)
	{
		// V suffixes never count
		if(this.suffix==S2.VENT_LEFT | this.suffix==S2.LEFT_VENT | this.suffix==S2.VENT_BOTH)
			return false;

		// Check the suffix character of the specified side
		boolean enabled = false;
		if(this.suffix!=null && this.suffix!=EMPTY)
		{
			if(point.z<0)
			{
				// A side counts as open when its character is anything but _. z < 0 reads the
				// first character and z >= 0 the second.
				if(!this.suffix.substring(0,1).equals("_"))
					enabled = true;
			}
			else
			{
				if(!this.suffix.substring(1,2).equals("_"))
					enabled = true;
			}
		}
		
		return enabled;
	}

	/**
	 * Adds the suffix for the specified slot to the current suffix.
	 *
	 * @param addSuffix The slot code (4 or 8)
	 * @param edit The CompoundEdit or null if no undo manager is connected
	 */
	public void changeSuffix(int addSuffix, CompoundEdit edit)
	{
		if(addSuffix==4)
		{
			// This adds the missing side to a one-sided suffix, while a suffix that already has
			// this side or both stays. An empty suffix gets D when mirrored and B otherwise, and a
			// null suffix is left alone.
			if(this.suffix==S2.EMPTY)
				this.setSuffix(this.mirrored ? S2.LEFT_DOOR : S2.LEFT_BACK,edit);
			else if(this.suffix==S2.BACK_LEFT)
				this.setSuffix(S2.BACK_BOTH,edit);
			else if(this.suffix==S2.DOOR_LEFT)
				this.setSuffix(S2.DOOR_BOTH,edit);
			else if(this.suffix==S2.VENT_LEFT)
				this.setSuffix(S2.VENT_BOTH,edit);
		}
		else if(addSuffix==8)
		{
			if(this.suffix==S2.EMPTY)
				this.setSuffix(this.mirrored ? S2.DOOR_LEFT : S2.BACK_LEFT,edit);
			else if(this.suffix==S2.LEFT_BACK)
				this.setSuffix(S2.BACK_BOTH,edit);
			else if(this.suffix==S2.LEFT_DOOR)
				this.setSuffix(S2.DOOR_BOTH,edit);
			else if(this.suffix==S2.LEFT_VENT)
				this.setSuffix(S2.VENT_BOTH,edit);
		}
	}

	/**
	 * Returns the slot code for the side of the specified point.
	 *
	 * @see #getSideCode(Point3d)
	 */
	public int getSideSuffixCode(Point3d point)
	{
		boolean right = point.z<0;
		// z = 0 counts as the slot 8 side.
		return right ? 4 : 8;
	}

	/**
	 * Toggles the suffix on the side of the specified point. 
	 *
	 * @param point The object point determining which side to choose
	 * @param edit The CompoundEdit or null if no undo manager is connected
	 * @return True if the suffix was set on that side, false otherwise.
	 */
	public boolean flipSide(Point3d point, CompoundEdit edit)
	{
		// Nothing to do for V suffixes
		if(this.suffix==S2.VENT_LEFT | this.suffix==S2.LEFT_VENT | this.suffix==S2.VENT_BOTH)
			return false;
		
		boolean slided = false;
		String oldSuffix = this.suffix;
		// null and empty become __ so both characters can be read below.
		if(oldSuffix==null|oldSuffix=="")
			oldSuffix = "__";
		
		// Build new suffix
		StringBuilder newSuffix = new StringBuilder();
		
		// Update suffix part belonging to the side
		boolean left = point.z<0;
		if(left)
		{
			if(oldSuffix.substring(0,1).equals("_"))
			{
				// A side turned on gets D when mirrored and B otherwise, and turning both off
				// yields __, which setSuffix clears to empty. B_ touched at z >= 0 becomes BB and
				// returns true.
				newSuffix.append(this.mirrored ? "D" : "B");
				slided = true;
			}
			else
				newSuffix.append("_");
			newSuffix.append(oldSuffix.substring(1,2));
		}
		else
		{
			newSuffix.append(oldSuffix.substring(0,1));
			if(oldSuffix.substring(1,2).equals("_"))
			{
				newSuffix.append(this.mirrored ? "D" : "B");
				slided = true;
			}
			else
				newSuffix.append("_");
		}
		
		// Set the name suffix
		this.setSuffix(newSuffix.toString(),edit);
		
		return slided;
	}

	/**
	 * Maps the specified suffix to its constant representation.
	 * @param suffix The product name suffix or null if no suffix is configured
	 * @return The matching suffix constant, or the given suffix if none matches
	 */
	@Override
	protected String transformString(String suffix)
	{
		if(suffix!=null)
		{
			// Known suffixes come back as the constant instances so the == tests elsewhere hold.
			// Others, including null, pass through unchanged.
			if(suffix.equals(S2.EMPTY))
				return S2.EMPTY;
			else if(suffix.equals(S2.BACK_LEFT))
				return S2.BACK_LEFT;
			else if(suffix.equals(S2.LEFT_BACK))
				return S2.LEFT_BACK;
			else if(suffix.equals(S2.BACK_BOTH))
				return S2.BACK_BOTH;
			else if(suffix.equals(S2.DOOR_LEFT))
				return S2.DOOR_LEFT;
			else if(suffix.equals(S2.LEFT_DOOR))
				return S2.LEFT_DOOR;
			else if(suffix.equals(S2.DOOR_BOTH))
				return S2.DOOR_BOTH;
			else if(suffix.equals(S2.VENT_LEFT))
				return S2.VENT_LEFT;
			else if(suffix.equals(S2.LEFT_VENT))
				return S2.LEFT_VENT;
			else if(suffix.equals(S2.VENT_BOTH))
				return S2.VENT_BOTH;
		}
		
		// Pass through otherwise
		return suffix;
	}

	/*
	 * These methods return parts of the product family identifier.
	 */

	/**
	 * Returns the name of the segment.
	 * @return The segment name without width or appearance parts
	 */
	public String getName()
	{
		// Adjust mirror status
		this.setMirrored(this.depth<S2.maxSize ? false : true);
		
		// Name of the segment
		String indexName;
		// setMirrored above re-evaluates mirroring from the current depth on every call. Asking
		// for the name can therefore turn B suffixes into D ones and clear the cached key and
		// name. V suffixes, no suffix and null all yield S2__.
		if(this.suffix==S2.BACK_LEFT)
			indexName = "S201";
		else if(this.suffix==S2.LEFT_BACK)
			indexName = "S210";
		else if(this.suffix==S2.BACK_BOTH)
			indexName = "S211";
		else if(this.suffix==S2.DOOR_LEFT)
			indexName = "S202";
		else if(this.suffix==S2.LEFT_DOOR)
			indexName = "S220";
		else if(this.suffix==S2.DOOR_BOTH)
			indexName = "S222";
		else
			indexName = "S2__";

		// Return name
		return indexName;
	}

	/*
	 * These methods manage product part geometry.
	 */

	/**
	 * Returns the geometry flags for the specified shape component.
	 * 
	 * @param branchIndex The index of the component
	 * @return The geometry flags
	 */
	@Override
	protected int getGeometryFlags(int branchIndex)
	{
		// These flags match the ones passed to loadGeometry in rebuildGeometry: 1 for shape 2 and
		// 7 for the others.
		if(branchIndex==2)
			return 1;
		else
			return 7;
	}

	/**
	 * Returns the shape name for shape ID.
	 * @param branchIndex The index of the shape
	 * @return The shape identifier string
	 */
	@Override
	public String getShapeName(int branchIndex)
	{
		String shapeName = this.getName();

		// Include options
		int optionCode = this.getOptionFlags();
		// Only shapes 0 and 1 carry the option part. The branch index appended below keeps each
		// shape's geometry name distinct, as in S201KD01_1 for shape 1.
		if(optionCode!=0 && branchIndex<2)
		{
			String kdDigits = Integer.toBinaryString(optionCode);
			// Option flags become binary digits padded to two places, so 1 gives KD01, 2 gives
			// KD10 and 3 gives KD11, as in S201KD01. Flags above 3 give more digits.
			shapeName = shapeName+"KD"+String.format("%2s",kdDigits).replace(' ','0');
		}
		
		// Include instance code for correct geometry sharing
		if(branchIndex>0)
			shapeName += "_"+branchIndex;
		
		return shapeName;
	}

	/**
	 * Creates the shape components geometry information.
	 * 
	 * @param branchIndex The index of the switched component
	 * @return The geometry data that should be connected to the shape
	 */
	@Override
	public Geometry[] createGeometries(int branchIndex, int typeFlags)
	{
		if(branchIndex==2)
		{
			// Empty geometry
			Geometry[] backWall = null;
			
			// Only B and D suffixes have this geometry
			boolean scInstalled = this.suffix==S2.BACK_LEFT | this.suffix==S2.LEFT_BACK |
				this.suffix==S2.BACK_BOTH |
				this.suffix==S2.DOOR_LEFT | this.suffix==S2.LEFT_DOOR | this.suffix==S2.DOOR_BOTH;
			if(scInstalled)
			{
				// Load the base geometry
				Geometry housing = Appearances.loadGeometry(this.getName()+"_2",12289,this);
				
				// Place a copy every 30 units along the height
				float startHeight = this.height/2-90;
				// For height 270, startHeight is 45 and the array holds (270-180)/30+1 = 4 copies,
				// placed at -45, -15, 15 and 45. Height 180 gives one copy at 0.
				backWall = new Geometry[(int)((this.height-180)/30)+1];
				int i=0;
				// The negated test keeps the top position itself, so both ends get a copy. The
				// array length and this count agree when height minus 180 is a multiple of 30.
				for(float pos=-startHeight;!(pos>startHeight);pos+=30)
				{
					backWall[i] = (Geometry)housing.cloneNodeComponent(false);
					translateGeometry(backWall[i],0,pos,0);
					i++;
				}
			}
			
			return backWall;
		}
		else
		{
			// Use default geometry for all other components
			return super.createGeometries(branchIndex,typeFlags);
		}
	}

	/**
	 * Regenerates the shape components geometry information.
	 */
	@Override
	public void rebuildGeometry()
	{
		// Update side panels
		this.shapes[0].setGeometry(Appearances.loadGeometry(this.getShapeName(0),7,this));
		// Shapes 0 and 1 load different names because getShapeName appends the branch index for
		// shape 1.
		this.shapes[1].setGeometry(Appearances.loadGeometry(this.getShapeName(1),7,this));

		// Remove all geometries of the third shape
		this.shapes[2].removeAllGeometries();
		
		// Only B and D suffixes have this geometry
		boolean scInstalled = this.suffix==S2.BACK_LEFT | this.suffix==S2.LEFT_BACK |
				this.suffix==S2.BACK_BOTH |
				this.suffix==S2.DOOR_LEFT | this.suffix==S2.LEFT_DOOR | this.suffix==S2.DOOR_BOTH;
		if(scInstalled)
		{
			// Load the base geometry
			Geometry housing = Appearances.loadGeometry(this.getShapeName(2),1,this);
			
			// Place a copy every 30 units along the height
			float startHeight = this.height/2-90;
			// This uses the same placement rule as createGeometries, one copy every 30 units from
			// -startHeight to +startHeight.
			for(float pos=-startHeight;!(pos>startHeight);pos+=30)
			{
				Geometry intersection = (Geometry)housing.cloneNodeComponent(false);
				translateGeometry(intersection,0,pos,0);
				this.shapes[2].addGeometry(intersection);
			}
		}
		
		// Apply the appearance
		this.refreshAppearance();
	}

	/**
	 * This method modifies a list of Point3fs representing the geometry of a node, so that it
	 * matches the current dimensions of the node.
	 *
	 * @param coordinates The Point3f objects
	 */
	@Override
	public void onList(ArrayList coordinates, int typeFlags)
	{
		// Offsets relative to the base size
		float xOffset = (this.height-180)/2;
		// The base size is height 180 and depth 280. Height 270 gives an offset of 45 applied to
		// y, and depth 348 gives 34 applied to x.
		float yOffset = (this.depth-280)/2;
		
		// Loop over all coordinates
		for(int i=0;i<coordinates.size();i++)
		{
			// Adjust segment size
			Point3f point = (Point3f)coordinates.get(i);
			// Points beyond ±60 move by half the extra depth, points between ±40 and ±60 move by a
			// fixed 20, and the middle band stays. Depth 348 moves x = 70 to 104.
			if(point.x>60F)
				point.x += yOffset;
			else if(point.x>40F)
				point.x += 20;
			else if(point.x<-60F)
				point.x -= yOffset;
			else if(point.x<-40F)
				point.x -= 20;
			
			// Adjust heights
			if((typeFlags&2)!=0)
				point.y += point.y>0 ? xOffset : -xOffset;
		}
	}

	/*
	 * The following methods control changing segment properties.
	 */

	/**
	 * Checks whether the specified new value is allowed for the property.
	 * 
	 * @param value The value to check
	 * @param property The property flags
	 * @return False if the value is not allowed, true otherwise
	 */
	@Override
	public boolean canEdit(float value, int property)
	{
		// Return whether the specified value is allowed for the property
		if((property&0x10)!=0)
		{
			// Property flags are tested in the order 0x10, 0x100, 0x1000, and only the first set
			// flag decides. 0x10 allows just these six values.
			if(value==180 | value==270 | value==360 | value==450 | value==540 | value==720)
				return true;
		}
		else if((property&0x100)!=0)
		{
			// Values from 90 to 1080 in steps of 30 pass, such as 120, while 125 and 1110 fail.
			if(value>=90 && value<=1080 && value%30==0)
				return true;
		}
		else if((property&0x1000)!=0)
		{
			// Any multiple of 30 passes, including 0 and negative values.
			if(value%30==0)
				return true;
		}
		
		// Strictly default
		return false;
	}

	/*
	 * These methods query part properties.
	 */

	/**
	 * Returns a label which identifies the part.
	 * @return The part's label
	 */
	@Override
	public String getLabel()
	{
		return "SV";
	}

	/**
	 * Returns a localized or otherwise human readable summary of the design.
	 * @param ambient The display configuration
	 * @return The long display name
	 * @see #getDisplayName()
	 */
	@Override
	public String getLocalizedName(Locale ambient)
	{
		// Return the cached description if exists
		if(this.cachedHash==null)
		{
			// Create locale-dependent resource
			ResourceBundle bundle = ResourceBundle.getBundle("AT",ambient);
			// A missing bundle key ends the text at that point, and the partial text is still
			// cached. The cache ignores the locale, so the first locale asked for is used until
			// cachedHash is cleared. A missing bundle throws from getBundle, outside the try.
			StringBuilder localized = new StringBuilder();
			
			// Put name together
			try
			{
				// Prefix
				localized.append(bundle.getString("TYPE.S2"));
				localized.append('-');
				
				// Type name
				localized.append(this.getLabel());
				
				// Dimensions
				localized.append('-');
				int units = (int)this.height;
				localized.append(units);
				localized.append('/');
				units = (int)this.depth;
				// A fractional depth prints as a float, such as 348.5, and whole depths print
				// without decimals.
				if(this.depth!=units)
					localized.append(this.depth);
				else
					localized.append(units);
				
				// Appearance
				localized.append('-');
				localized.append(bundle.getString("MATERIAL."+System180.getMaterialCode(this.appearanceId)));
				
				// Suffix
				if(this.suffix!=null && this.suffix!=S2.EMPTY)
				{
					String translated = this.suffix;
					// _B and _D use the same bundle keys as B_ and D_, so only one entry per pair
					// is needed.
					if(translated==S2.LEFT_BACK)
						translated = S2.BACK_LEFT;
					else if(translated==S2.LEFT_DOOR)
						translated = S2.DOOR_LEFT;
					
					localized.append('-');
					localized.append(bundle.getString("SUFFIX."+translated));
				}
			}
			catch(MissingResourceException e) {}
			
			// Cache summary for further calls
			this.cachedHash = localized.toString();
		}
		
		// Return the object description
		return this.cachedHash;
	}

	/**
	 * Returns the unique identifier for this object.
	 *
	 * @return The object key
	 */
	@Override
	public String getKey()
	{
		// Create string buffer
		StringBuilder id = new StringBuilder();

		// Index name
		boolean scInstalled = suffix==null | suffix==S2.EMPTY |
				suffix==S2.VENT_LEFT | suffix==S2.LEFT_VENT | suffix==S2.VENT_BOTH;
		// S_ marks a segment without a B or D suffix, and S2 marks one with it. Unlike getBaseKey,
		// this key is not cached and keeps _B and _D unchanged, while the base key folds them into
		// B_ and D_.
		id.append(scInstalled ? "S_" : "S2");
		
		// Dimensions
		id.append(this.padToFourDigits(this.height));
		int units = (int)this.depth;
		id.append(this.padToFourDigits((float)units));
		if(this.depth!=units)
		{
			// Append depth part
			id.append('.');
			// A depth of 348.5 appends .5, since (int)3485.0 - 3480 = 5. Only the first decimal
			// survives, so 348.25 gives .2.
			id.append((int)(this.depth*10)-units*10);
		}
		this.padTo(id,14);

		// Appearance index
		id.append(System180.getMaterialCode(this.appearanceId));

		// Suffix
		if(this.suffix!=null)
			id.append(this.suffix);

		// Return key string
		return id.toString();
	}

	/**
	 * Returns the size-independent base ID for this document element.
	 *
	 * @return The base ID
	 * @see #getKey()
	 */
	@Override
	public String getBaseKey()
	{
		// Check whether the key has been cached
		if(this.cachedKey==null)
		{
			// Create string buffer
			StringBuilder id = new StringBuilder();
			
			// Index name
			boolean scInstalled = suffix==null | suffix==S2.EMPTY |
					suffix==S2.VENT_LEFT | suffix==S2.LEFT_VENT | suffix==S2.VENT_BOTH;
			id.append(scInstalled ? "S_" : "S2");
			
			// Dimensions
			id.append(this.padToFourDigits(this.height));
			int units = (int)this.depth;
			id.append(this.padToFourDigits((float)units));
			if(this.depth!=units)
			{
				// Append depth part
				id.append('.');
				id.append((int)(this.depth*10)-units*10);
			}
			this.padTo(id,14);
			
			// Appearance index
			id.append(System180.getMaterialCode(this.appearanceId));
			
			// Suffix
			if(this.suffix!=null)
				id.append(this.suffix==S2.LEFT_BACK ? S2.BACK_LEFT :
						this.suffix==S2.LEFT_DOOR ? S2.DOOR_LEFT : this.suffix);
			
			// Cache the key
			this.cachedKey = id.toString();
		}
		
		// Return key string
		return this.cachedKey;
	}

	/*
	 * These methods manage object serialization and de-serialization.
	 */

	/**
	 * Serializes the class data to a HashMap object.
	 *
	 * @return The HashMap containing the class data to write
	 */
	@Override
	protected HashMap collectState()
	{
		// Obtain base class data
		HashMap memory = super.collectState();

		// Add the mirrored state
		memory.put(160, (Boolean)this.mirrored);

		return memory;
	}

	/**
	 * Restores the state using the specified HashMap object.
	 *
	 * @param memory The HashMap containing the class data to read from
	 * @param numChildren The number of children for downward compatibility
	 */
	@Override
	protected void restoreState(java.util.HashMap memory, int numChildren)
	{
		// Restore values not available in old versions
		Boolean value = (Boolean)memory.get(160);
		// Older data lacks key 160, and mirrored then keeps its current value.
		if(value!=null)	// Mirrored state was saved
			this.mirrored = value;
		
		// Restore base class data
		super.restoreState(memory,this.partCount);

		// Adjust depth of data saved by older versions
		if(!System180.isVersionAfter(System180.loadedVersion,"8.4.9.9"))
			this.depth += 8;
		
		// Adjust translation of data saved by older versions
		if(!System180.isVersionAfter(System180.loadedVersion,"10.0.9.9"))
		{
			// Calculate translation
			this.locked = true;
			// This runs after the depth correction above, so data older than both versions shifts
			// by the corrected depth. For example, a stored depth of 340 becomes 348, and
			// translation.x grows by 174.
			this.translation.x += this.depth/2;
			this.translation.y += this.height/2;
			
			// Apply translation
			this.transform.setTranslation(this.translation);
			this.transformGroup.setTransform(this.transform);
		}

		// Restore selected option switches
		int selection = this.getOptionFlags();
		// Switches are set from the restored option flags, not through setSelectedIndex, so the
		// height and depth limits there are not applied on load.
		this.switchGroup.applySelectionMask(selection);
	}
}
