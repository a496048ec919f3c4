/*
 * A single-shape node sized by depth, created locked with appearance id 2561. Of all options only
 * PB0301 is kept: adding or removing it updates the options list, switches the body appearance
 * through refreshAppearance and clears the cached key and name. onList pushes geometry points
 * along x to fit the current depth. The base key and localized name list the depth, material and
 * kept options.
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
import org.jogamp.vecmath.Point3f;

public class UA extends ShapeNode implements Externalizable
{
	private static final long serialVersionUID= 0L;

	static final String LEFT_SIDE= "L";
	static final String RIGHT_SIDE= "R";

	/**
	 * Locale the cached name was built for; being transient, it is null after deserialization,
	 * which forces a rebuild on the first call.
	 */
	private transient Locale cachedLocale;

	public UA()
	{
		//default constructor
	}

	public UA(float depth, String suffix)
	{
		// Fields are set before initGraph, and geometry is built right away.
		locked= true;
		this.depth= depth;
		this.suffix= suffix;
		appearanceId= 2561;
		initGraph(nodeType);

		rebuildGeometry();
	}

	/**
	 * adds an option to the Option list of this node.
	 */
	@Override
	public void addOption(Option option, CompoundEdit edit)
	{
		// Other codes are ignored; an equal option is stored once only, and the parent is told
		// only when it was new.
		if(option.getCode().equals("PB0301"))
		{
			if(options == null) options= new ArrayList();

			if(!options.contains(option))
			{
				options.add(option);

				refreshAppearance();
				cachedKey= null;
				cachedHash= null;

				super.addOption(option, edit);
			}
		}
	}

	/**
	 * removes an option from the Option list of this node.
	 */
	@Override
	public void removeOption(Option option, CompoundEdit edit)
	{
		if(!option.getCode().equals("PB0301"))
		{
			return;
		}

		if(options != null)
		{
			Option o;
			for(int i= 0;i < options.size();i++)
			{
				o= (Option)options.get(i);
				if(o.equals(option))
				{
					options.remove(o);
					refreshAppearance();
					cachedKey= null;
					cachedHash= null;
				}
			}

			// The parent is told whenever the list exists, even if no entry matched.
			super.removeOption(option, edit);
		}
	}

	@Override
	public void refreshAppearance()
	{
		// appearance assignment takes options into account
		int base= appearanceId;
		// Any PB0301 entry switches the body to appearance 2577 without changing appearanceId.
		if(options != null)
		{
			Option o;
			for(int i= 0;i < options.size();i++)
			{
				o= (Option)options.get(i);
				if(o.getCode().equals("PB0301"))
				{
					base= 2577;	
				}
			}
		}

		Appearance ap= Appearances.getAppearance(getShapeName(0), base);
		shapes[0].setAppearance(ap);
	}

	@Override
	public void setAppearance(int id, int flags, CompoundEdit edit)
	{
		// Skipped when bit 0 is set and either bit 2 of flags or bit 0 of id is clear: flags 5
		// with id 3 applies, flags 5 with id 2 is ignored, and flags 0 always applies.
		if(((flags & 1) == 1) && (((flags & 4)) == 0 || ((id & 1) == 0)))
		{
			return;
		}
		super.setAppearance(id, flags, edit);
	}

	/**
	 * NOP
	 */
	@Override
	public void applyAppearance(Appearance a, int depth)
	{//NOP
	}

	@Override
	protected String transformString(String value)
	{
		// Stores the shared constants for L and R; other values and null come back unchanged.
		if(value != null)if(value.equals(LEFT_SIDE))
		{
			return LEFT_SIDE;
		}
		else if(value.equals(RIGHT_SIDE))
		{
			return RIGHT_SIDE;
		}
		return value;
	}

	/**
	 * moves the points of the list outwards to the current depth.
	 */
	@Override
	public void onList(ArrayList list, int shape)
	{
		// Points move away from x 180 by half the depth over 430: depth 530 gives a split of 50,
		// so x 300 becomes 350 and x 60 becomes 10, while x 180 stays. A depth under 430 pulls
		// them inward.
		float split= (depth - 430f) / 2f;
		for(int i= 0;i < list.size();i++)
		{
			Point3f p= (Point3f)list.get(i);
			if(p.x > 180f)
			{
				p.x+= split;
			}
			else if(p.x < 180f)
			{
				p.x-= split;
			}
		}
	}

	@Override
	public String getLabel()
	{
		return "AFU";
	}

	/**
	 * returns the localized equivalent of the name of this fitting based on its attribute.
	 */
	@Override
	public String getLocalizedName(Locale locale)
	{
		// Rebuilt when empty or built for another locale; each option adds a space and its
		// translated name, and a missing key stops the text at that point.
		if(cachedHash == null || !locale.equals(cachedLocale))
		{
			ResourceBundle bundle= ResourceBundle.getBundle("AT", locale);
			StringBuilder buffer= new StringBuilder();
			try
			{
				buffer.append(bundle.getString("TYPE.UA"));
				buffer.append('-');
				buffer.append(getLabel());
				buffer.append("-T:");
				buffer.append((int)depth);
				buffer.append('-');
				buffer.append(bundle.getString("MATERIAL."+System180.getMaterialCode(appearanceId)));
				if(options != null)
				{
					Option o;
					for(int i= 0;i < options.size();i++)
					{
						o= (Option)options.get(i);
						buffer.append(" "+bundle.getString("OPTION."+o.getCode()));
					}
				}
			}
			catch(MissingResourceException e) {/*leave as is*/}

			cachedHash= buffer.toString();
			cachedLocale= locale;
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey()
	{
		if(cachedKey == null)
		{
			StringBuilder buffer= new StringBuilder("UA");
			buffer.append(padToFourDigits(depth));
			// After the padding, the material code follows, then each option code behind a bar, so
			// a key with the option ends in |PB0301.
			padTo(buffer, 14);
			buffer.append(System180.getMaterialCode(appearanceId));
			if(options != null)
			{
				Option o;
				for(int i= 0;i < options.size();i++)
				{
					o= (Option)options.get(i);
					buffer.append("|"+o.getCode());
				}
			}

			cachedKey= buffer.toString();
		}

		return cachedKey;
	}

	@Override
	protected void restoreState(HashMap state, int typeId)
	{
		// nodeType replaces the incoming type id for the parent restore.
		super.restoreState(state, nodeType);
	}
}
