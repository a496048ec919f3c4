/*
 * Extends T2 for parts whose width is set by the descriptor: 400 for a single side, or 655 for the
 * extended form, which also gets the suffix D. Descriptor parsing, PB0301 forwarding and the child
 * attachment follow T2. The base key (prefix TE, width minus 30, suffix always included) and the
 * localized name, which shows M or L for the standard widths, are built here. toStandardLength
 * maps a length to a width.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Vector3f;

public class TE extends T2 implements Externalizable, Attachable
{
	private static final long serialVersionUID= 0L;

	/**
	 * Suffix of the extended form; transformString keeps it as this constant, so identity tests
	 * match.
	 */
	static final String DUAL_SIDE= "D";

	public TE()
	{
		//default constructor
	}

	public TE(float width, float height, float depth, AxisAngle4f rotation, Vector3f translation, int pattern)
	{
		this.width= width;
		this.height= height;
		this.depth= depth;
		this.rotation= rotation;
		this.translation= translation;
		this.appearanceId= pattern;
		initGraph(variant);

		if(rotation != null) transform.setRotation(rotation);
		if(translation != null) transform.setTranslation(translation);
		transformGroup.setTransform(transform);
	}

	@Override
	public void applyDescriptor(String descriptor, CompoundEdit edit)
	{
		String part= descriptor.substring(2, 4).replaceAll("_", "");
		String remainder= descriptor.substring(descriptor.length() - 6);
		boolean screw= remainder.indexOf("H") != -1;
		// An L in the last six characters only chooses an H3 child; unlike in T2, leftHalf is left
		// unchanged.
		boolean link= remainder.indexOf("L") != -1;
		extended= part.equals("LR");
		suffix= extended ? DUAL_SIDE : transformString(part);
		// Width is fixed before rebuildGeometry, so the hinges and the child use it; an LR
		// descriptor gives width 655 and a child at z 327.5.
		width= extended ? 655.0f : 400f;

		H2 h;
		rebuildGeometry();
		if(screw)
		{
			if(link)
			{
				h= new H3(width, height, depth, AbstractCube.identityRotation, new Vector3f(0f, height, width/2));

				String linkKey= Appearances.lookupKey("LK");
				((H3)h).applyLinkOption(linkKey, 1, edit);
			}
			else
			{
				h= new H2(width, height, depth, AbstractCube.identityRotation, new Vector3f(0f, height, width/2));
			}

			h.rebuildGeometry();
			addC(h, edit);
			setChild(h);
		}
	}

	// --- OPTIONS ---

	@Override
	public void addOption(Option option, CompoundEdit edit)
	{
		// Same forwarding as T2: PB0301 goes to each subGroup child and nothing is stored here.
		if(subGroup != null && option.getCode().equals("PB0301"))
		{
			ShapeNode c;
			for(Iterator it= subGroup.getAllChildren();it.hasNext();)
			{
				c= (ShapeNode)it.next();
				c.addOption(option, edit);
			}
		}
	}

	@Override
	public void removeOption(Option option, CompoundEdit edit)
	{
		if(subGroup != null && option.getCode().equals("PB0301"))
		{
			ShapeNode c;
			for(Iterator it= subGroup.getAllChildren();it.hasNext();)
			{
				c= (ShapeNode)it.next();
				c.removeOption(option, edit);
			}
		}
	}

	// --- SYSTEM INTERGATION ---

	public static float toStandardLength(float value)
	{
		// 290 and 470 map to 400 and 655; any other value is multiplied by 14.14214 and rounded to
		// one decimal, so 100 gives 141.4 and 0 gives 0.
		float snap= value == 290 ? 400 : value == 470 ? 655 : 0;
		if(snap == 0) snap= Math.round(value * 14.14214f) / 10f;

		return snap;
	}

	@Override
	protected String transformString(String value)
	{
		// D is matched here; L, R and other values go on to T2's mapping.
		if(value != null) if(value.equals(DUAL_SIDE))
			return DUAL_SIDE;
		return super.transformString(value);
	}

	@Override
	public String getLocalizedName(Locale locale)
	{
		if(cachedHash == null)
		{
			ResourceBundle bundle= ResourceBundle.getBundle("AT", locale);
			StringBuilder buffer= new StringBuilder();
			try
			{
				buffer.append(bundle.getString(extended ? "TYPE.T3" : "TYPE.T2"));
				buffer.append(" Eckmodul-STE");
				buffer.append('-');
				// Width 400 prints as M and 655 as L, others as whole numbers; for example M/600.
				buffer.append(width == 400 ? "M" : width == 655 ? "L" : (int)width);
				buffer.append('/');
				buffer.append((int)height);
				buffer.append('-');
				buffer.append(bundle.getString("MATERIAL."+System180.getMaterialCode(appearanceId)));
				if(!extended && suffix != null)
				{
					buffer.append('-');
					buffer.append(bundle.getString("SUFFIX."+suffix));
				}
			}
			catch(MissingResourceException e) {/*leave as is*/}

			cachedHash= buffer.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey()
	{
		if(cachedKey == null)
		{
			StringBuilder buffer= new StringBuilder("TE");
			// The key width is 30 less than the part width, for example 625 for 655; the suffix, D
			// included, is always appended.
			buffer.append(padToFourDigits(width-30));
			buffer.append(padToFourDigits(height));
			buffer.append("____");
			buffer.append(System180.getMaterialCode(appearanceId));
			if(suffix != null) buffer.append(suffix);
			cachedKey= buffer.toString();
		}

		return cachedKey;
	}

	@Override
	protected void restoreState(HashMap state, int typeId)
	{
		// Delegates to T2 with the inherited variant, so flipped, extended, leftHalf and child are
		// restored as well.
		super.restoreState(state, variant);
	}
}
