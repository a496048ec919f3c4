package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

/**
 * This is a strip with a single shape part. The S suffix switches it to the SCV shape and a
 * separate type name, and PB0301 is the only option it accepts.
 */
public class SC extends ShapeNode implements Externalizable
{
	private static final long serialVersionUID = 0L;

	/*
	 * The following fields supply additional information for serialization.
	 */
	
	// The number of geometries
	protected int variant = 1;

	// Suffix of the S variant
	static final String SUFFIX_S = "S";

	// Locale of the cached localized name
	private transient Locale cachedLocale;

	/**
	 * Creates a new SC object. This method is required for supplying serialization interfaces.
	 */
	public SC()
	{
		// This method should never be called directly.
	}
	
	/**
	 * Creates a new SC object with the specified width and height.
	 *
	 * @param width The width of the strip
	 * @param height The height of the strip
	 */
	public SC(float width, float height)
	{
		// Set mandatory groups flag
		this.locked = true;
		
		// Set fields
		this.width = width;
		this.height = height;
		// Strips are always created 16 deep with appearance 2561, and only width and height come
		// from the caller.
		this.depth = 16;
		this.appearanceId = 2561;
		
		// Set up branch graph
		this.initGraph(this.variant);
	}

	/**
	 * This method refreshes the strip by rebuilding its geometry.
	 * @param oldKey The old product key 
	 */
	public void refresh(String oldKey)
	{
		// Refresh the appearance by rebuilding the geometry 
		this.rebuildGeometry();
	}

	/*
	 * These methods manage various option.
	 */

	/**
	 * Registers and adds the specified option to this strip's option list. Updates the
	 * appearance if necessary.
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
		if(code.equals("PB0301"))
		{
			// Initialize option list
			if(this.options==null)
				this.options = new ArrayList();
			
			// Check whether option has already been added
			if(!this.options.contains(option))
			{
				// Add option
				this.options.add(option);
				
				// Update appearance
				this.refreshAppearance();
				
				// Discard cached data
				this.cachedKey = null;
				// Both cached strings include the option codes, so they must be rebuilt after any
				// change.
				this.cachedHash = null;

				// Register option
				super.addOption(option,edit);
			}
		}
	}

	/**
	 * Removes and deregisters the specified option from this strip's option list. Updates the
	 * appearance if necessary.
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
		if(code.equals("PB0301"))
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
						
						// Update appearance
						this.refreshAppearance();

						// Discard cached data
						this.cachedKey = null;
						this.cachedHash = null;
					}
				}
				
				// Deregister option
				super.removeOption(option,edit);
			}
		}
	}

	/*
	 * These methods manage the appearance.
	 */

	/**
	 * Refreshes its appearance attributes. Intended to be called when the appearance ID has changed.
	 */
	@Override
	public void refreshAppearance()
	{
		// Option PB0301 overrides the appearance ID
		int effectiveId = this.appearanceId;
		if(this.options != null)
		{
			for(int i=0;i<this.options.size();i++)
			{
				// Any PB0301 entry switches the shape to appearance 2577. The stored appearanceId
				// stays, so keys and names still report it.
				if(((Option)this.options.get(i)).getCode().equals("PB0301"))
					effectiveId = 2577;
			}
		}
		
		// Get appearance attributes
		Appearance appearance = Appearances.createAppearance(this.getShapeName(0),effectiveId);
		this.shapes[0].setAppearance(appearance);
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
			// This is the same filter as in S2: index 1 is always skipped, and even indexes always
			// pass.
			return;
		}
		
		// Update the appearance
		super.setAppearance(appearanceId,branchIndex,edit);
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
			// This returns the literal, which is the same interned object as SUFFIX_S, so the ==
			// tests in getShapeName and getLocalizedName match.
			if(suffix.equals("S"))
				return "S";
		}
		
		// Pass through otherwise
		return suffix;
	}

	/*
	 * These methods manage product part geometry.
	 */

	/**
	 * Returns the shape name for shape ID.
	 * @param branchIndex The index of the shape
	 * @return The shape identifier string
	 */
	@Override
	public String getShapeName(int branchIndex)
	{
		// Only the S suffix selects SCV, and any other suffix, including null, uses SCS.
		return this.suffix=="S" ? "SCV" : "SCS";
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
		float xOffset = (this.height-164)/2;
		float zOffset = (this.width-180)/2;
		
		// Loop over all coordinates
		for(int i=0;i<coordinates.size();i++)
		{
			// Adjust all point coordinates
			Point3f point = (Point3f)coordinates.get(i);
			// The base size is height 164 and width 180, so height 200 moves x outward by 18 and
			// width 240 moves z by 30. A coordinate of exactly 0 counts as negative and moves by
			// minus the offset.
			point.x += point.x>0 ? xOffset : -xOffset;
			point.z += point.z>0 ? zOffset : -zOffset;
		}
	}

	/*
	 * These methods query part properties.
	 */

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
		if(this.cachedHash==null || !ambient.equals(this.cachedLocale))
		{
			// Create locale-dependent resource
			ResourceBundle bundle = ResourceBundle.getBundle("AT",ambient);
			// A missing bundle key ends the text at that point, and the partial text is still
			// cached. The cache is kept per locale.
			StringBuilder localized = new StringBuilder();

			// Put name together
			try
			{
				// Prefix
				localized.append(bundle.getString(this.suffix=="S" ? "TYPE.SCS" : "TYPE.SC"));
				localized.append('-');
				
				// Type identifier
				localized.append(this.suffix=="S" ? "SVSKS" : "SVKS");
				localized.append('-');
				
				// Dimensions (decimal point required)
				int units = (int)this.width;
				localized.append(units);
				if(this.width!=units)
				{
					// Append width part
					localized.append('.');
					// Width 180.5 prints as 180.5, since (int)1805.0 - 1800 = 5, and only one
					// decimal is kept.
					localized.append((int)(this.width*10)-units*10);
				}
				
				// Dimensions
				localized.append('/');
				localized.append((int)this.height);
				
				// Appearance
				localized.append('-');
				localized.append(bundle.getString("MATERIAL."+System180.getMaterialCode(this.appearanceId)));
				
				// Options
				if(this.options!=null)
				{
					for(int i=0;i<this.options.size();i++)
					{
						// Option
						localized.append(" "+bundle.getString("OPTION."+((Option)this.options.get(i)).getCode()));
					}
				}
			}
			catch(MissingResourceException e) {}
			
			// Cache summary for further calls
			this.cachedHash = localized.toString();
			this.cachedLocale = ambient;
		}
		
		// Return the object description
		return this.cachedHash;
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
			StringBuilder id = new StringBuilder("SC");
			
			// Dimensions (decimal point required)
			int units = (int)this.width;
			id.append(this.padToFourDigits(units));
			if(this.width!=units)
			{
				// Append width part
				id.append('.');
				id.append((int)(this.width*10)-units*10);
			}
			id.append(this.padToFourDigits(this.height));
			this.padTo(id,14);
			
			// Appearance index
			id.append(System180.getMaterialCode(this.appearanceId));
			
			// Suffix
			if(this.suffix!=null)
				id.append(this.suffix);
			
			// Options
			if(this.options!=null)
			{
				// Options are appended in list order, each after |, so the same options added in
				// another order give a different key.
				for(int i=0;i<this.options.size();i++)
				{
					// Option
					id.append("|"+((Option)this.options.get(i)).getCode());
				}
			}
			
			// Cache the key
			this.cachedKey = id.toString();
		}
		
		// Return key string
		return this.cachedKey;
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
		// Restore base class data
		super.restoreState(memory,this.variant);
	}
}
