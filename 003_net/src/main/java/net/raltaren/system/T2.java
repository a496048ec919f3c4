/*
 * Models a part with hinges in the Java 3D scene graph, built from three shapes: a body at index
 * 0, a shell at index 1 and hinge geometry at index 2. applyDescriptor reads the side, the
 * extended form and an attachment flag from a descriptor string, rebuilds the geometry and may
 * attach an H2 or H3 child. setChild, setFlipped and setExtended pass the inverted and mirrored
 * state on to that child. The base key and localized name are built lazily into cachedKey and
 * cachedHash, and setFlipped clears both. canEdit and isRotationValid accept values by field mask,
 * and resize switches to the extended form from a width of 600.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class T2 extends ShapeNode implements Externalizable, Attachable, Describable
{
	private static final long serialVersionUID= 0L;

	/**
	 * Passed to initGraph, and to the parent restoreState in place of the incoming type id; TE and
	 * TH inherit it, so they use the same graph variant.
	 */
	protected int variant= 3;

	static final String LEFT_SIDE= "L";
	static final String RIGHT_SIDE= "R";

	/**
	 * Attachment created by applyDescriptor; setFlipped, setExtended and setChild cast it to H2,
	 * so only an H2 or H3 may be stored here.
	 */
	protected ShapeNode child= null;
	/**
	 * Selects the wider form: shape names start with T3, hinges go on both sides, and no side
	 * suffix enters the key or name.
	 */
	protected boolean extended= false;
	/**
	 * Adds an F to the body and shell names and swaps an L or R suffix; resize also stops passing
	 * height changes to the child while it is set.
	 */
	protected boolean flipped= false;
	/**
	 * Set from an L in the descriptor's last six characters; here it chooses an H3 child over an
	 * H2.
	 */
	protected boolean leftHalf= false;

	public T2()
	{
		//default constructor
	}

	public T2(float width, float height, float depth, AxisAngle4f rotation, Vector3f translation, int pattern)
	{
		this.width= width;
		this.height= height;
		this.depth= depth;
		this.rotation= rotation;
		this.translation= translation;
		this.appearanceId= pattern;
		initGraph(variant);

		// A null rotation or translation leaves that part of transform untouched before it is
		// pushed to transformGroup.
		if(rotation != null) transform.setRotation(rotation);
		if(translation != null) transform.setTranslation(translation);
		transformGroup.setTransform(transform);
	}

	public void applyDescriptor(String descriptor, CompoundEdit edit)
	{
		// Characters 2 and 3 give the side with underscores dropped: L_ gives L, _R gives R, and
		// LR marks the extended form; the descriptor needs at least six characters for the next
		// line.
		String part= descriptor.substring(2, 4).replaceAll("_", "");
		String remainder= descriptor.substring(descriptor.length() - 6);
		// Flags come from the last six characters only, so an H or L earlier in the descriptor has
		// no effect.
		boolean screw= remainder.indexOf("H") != -1;
		leftHalf= remainder.indexOf("L") != -1;
		extended= part.equals("LR");
		// transformString stores the shared L and R constants, so later == tests on suffix match;
		// an extended descriptor keeps the previous suffix.
		if(!extended)suffix= transformString(part);

		H2 h;
		// Geometry is rebuilt from the state just parsed, before any child is attached.
		rebuildGeometry();
		if(screw)
		{
			if(leftHalf)
			{
				// The child sits at the top edge, centred across the width, for example at (0,
				// 600, 200) on a part 400 wide and 600 high.
				h= new H3(width, height, depth, AbstractCube.identityRotation, new Vector3f(0f, height, width/2));

				if(flipped) h.setInverted(true);
				String link= Appearances.lookupKey("LK");
				((H3)h).applyLinkOption(link, 1, edit);
			}
			else
			{
				h= new H2(width, height, depth, AbstractCube.identityRotation, new Vector3f(0f, height, width/2));
			}

			h.rebuildGeometry();
			// addC adds the new node first; setChild then removes the previous child from
			// subGroup, applies flipped and extended, and records h.
			addC(h, edit);
			setChild(h);
		}
	}

	public boolean isLeft()
	{
		return leftHalf;
	}

	public boolean hasChild()
	{
		return child != null;
	}

	@Override
	public String getDisplayName()
	{
		StringBuilder b= new StringBuilder();
		b.append(extended ? "TD" : "T"+suffix);
		// H3 is tested first because it is a subclass of H2 (an H3 is stored in an H2 variable
		// above), so the H2 branch would also catch it.
		if(child instanceof H3)
		{
			String locks= child.getLocalizedOptions(Locale.GERMAN, false);
			if(locks.length() > 0) b.append("Z");
		}
		else if(child instanceof H2)
			b.append("G");

		return b.toString();
	}

	/**
	 * returns a descriptor for the current configuration.
	 */
	@Override
	public String getDescription()
	{
		StringBuilder b= new StringBuilder();
		b.append(getBaseKey());

		// Joins the base key, this node's German option text and the child's lock text with
		// underscores; an H2 child adds _G instead, and an empty part adds no underscore.
		String options= getLocalizedOptions(Locale.GERMAN, true);
		if(options.length() > 0)
		{
			b.append("_");
			b.append(options);
		}

		if(child instanceof H3)
		{
			String locks= child.getLocalizedOptions(Locale.GERMAN, true);
			if(locks.length() > 0)
			{
				b.append("_");
				b.append(locks);
			}
		}
		else if(child instanceof H2)
		{
			b.append("_");
			b.append("G");
		}

		return b.toString();
	}

	// --- OPTIONS ---

	@Override
	public void addOption(Option option, CompoundEdit edit)
	{
		// Only PB0301 is handled, and it goes to every node in subGroup rather than being stored
		// here; other codes, or a null subGroup, do nothing.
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

	/**
	 * applies the given appearance item unless bit 0 of the flags asks for a check that this part doesn't pass.
	 * 
	 * @param id appearance ID identifying the appearance value.
	 * @param flags the set of masks to be applied.
	 */
	@Override
	public void setAppearance(int id, int flags, CompoundEdit edit)
	{
		// Skipped when bit 0 is set and either bit 1 is clear or id has neither bit 1 nor bit 2:
		// flags 3 with id 4 applies, flags 1 is always skipped, and flags 0 always applies.
		if(((flags & 1) == 1) && (((flags & 2)) == 0 || ((id & 6) == 0)))
		{
			return;
		}
		super.setAppearance(id, flags, edit);
	}

	@Override
	public void refreshAppearance()
	{
		if(shapes == null) return;
		// Indexes 1 and 2 are read without a length check, so a non-null shapes array must hold at
		// least three entries.
		if(shapes.length > 0)
		{
			shapes[0].setAppearance(Appearances.getAppearance(getShapeName(0), appearanceId));
		}
		shapes[1].setAppearance(Appearances.shellAppearance);
		shapes[2].setAppearance(Appearances.hingeAppearance);
	}

	@Override
	public void applyAppearance(Appearance a, int depth)
	{
		// This node first, then each subGroup child such as the attachment, all with the same
		// depth.
		super.applyAppearance(a, depth);

		if(subGroup != null)
		{
			for(Iterator it= subGroup.getAllChildren();it.hasNext();)
			{
				((ShapeNode)it.next()).applyAppearance(a, depth);
			}
		}
	}

	@Override
	protected String transformString(String value)
	{
		// Returns the LEFT_SIDE or RIGHT_SIDE constant rather than the equal input string, so ==
		// tests on suffix hold; null and other values pass through unchanged.
		if(value != null)	if(value.equals(LEFT_SIDE))
		{
			return LEFT_SIDE;
		}
		else if(value.equals(RIGHT_SIDE))
		{
			return RIGHT_SIDE;
		}
		return value;
	}

	// --- SYSTEM INTERGATION ---

	public boolean isFlipped()
	{
		return flipped;
	}

	public void setFlipped(boolean b)
	{
		if(flipped != b)
		{
			flipped= b;
			// Key and name both contain the suffix that is swapped below, so both caches are
			// cleared.
			cachedKey= null;
			cachedHash= null;
			// == matches only the constant instances that transformString stores; any other value,
			// null included, is left as it is.
			if(suffix == RIGHT_SIDE)
			{
				suffix= LEFT_SIDE;
			}
			else if(suffix == LEFT_SIDE)
			{
				suffix= RIGHT_SIDE;
			}
			// Shape names gain or lose the F, so the body and shell are fetched again, and the
			// hinges move to the swapped side.
			rebuildGeometry();
			if(child != null) ((H2)child).setInverted(b);
		}
	}

	public boolean isExtended()
	{
		return extended;
	}

	public void setExtended(boolean b)
	{
		if(extended != b)
		{
			extended= b;
			// Leaving the extended form with no side defaults to the right side, so the key and
			// name get a suffix.
			if(!extended && suffix == null)
			{
				suffix= RIGHT_SIDE;
			}

			if(child != null) ((H2)child).setMirrored(b);
		}
	}

	@Override
	public String getLabel()
	{
		return extended ? "SDTI" : "SETI";
	}

	@Override
	public int getGeometryFlags(int shape)
	{
		// Hinges use flags 0, matching the HNG_L and HNG_R lookups in rebuildGeometry; body and
		// shell use 7.
		if(shape == 2) return 0;
		return 7;
	}

	/**
	 * generates the shape name for a given item. Result is used as key for the geometry and appearance lookups.
	 * 
	 * @param item index of the shape.
	 * @return the key string, empty for item 2.
	 */
	@Override
	public String getShapeName(int item)
	{
		StringBuilder b= new StringBuilder(extended ? "T3" : "T2");
		if(item == 2)
		{
			return "";
		}

		// This gives T2 and T2_1 for a plain part, and T3F and T3F_1 for an extended, flipped one.
		if(flipped)
		{
			b.append('F');
		}

		if(item > 0)
		{
			b.append('_');
			b.append(item);
		}
		return b.toString();
	}

	@Override
	public void rebuildGeometry()
	{
		Geometry g;
		Geometry h;

		shapes[0].setGeometry(Appearances.getGeometry(getShapeName(0), 7, this));
		shapes[1].setGeometry(Appearances.getGeometry(getShapeName(1), 7, this));

		// Cleared first so repeated rebuilds do not stack hinges; a left part gets two, a right
		// part two, and an extended part four.
		shapes[2].removeAllGeometries();
		if(suffix == LEFT_SIDE || extended)
		{
			h= Appearances.getGeometry("HNG_L", 0, this);

			g= (Geometry)h.cloneNodeComponent(false);
			// Each hinge is a clone placed 90 from either height end and 30 from its width edge:
			// at width 400 and height 600, left hinges sit at (90, 30) and (510, 30), right ones
			// at (90, 370) and (510, 370).
			translateGeometry(g, 0, 90, 30);
			shapes[2].addGeometry(g);

			g= (Geometry)h.cloneNodeComponent(false);
			translateGeometry(g, 0, height - 90, 30);
			shapes[2].addGeometry(g);
		}

		if(suffix == RIGHT_SIDE || extended)
		{
			h= Appearances.getGeometry("HNG_R", 0, this);
			g= (Geometry)h.cloneNodeComponent(false);
			translateGeometry(g, 0, 90, width - 30);
			shapes[2].addGeometry(g);

			g= (Geometry)h.cloneNodeComponent(false);
			translateGeometry(g, 0, height - 90, width - 30);
			shapes[2].addGeometry(g);
		}

		refreshAppearance();
	}

	/**
	 * stretches the points of the list to the current width and height.
	 */
	@Override
	public void onList(ArrayList list, int shape)
	{
		// Points of every shape but the body are stretched from a base 360 wide and 180 high; at
		// width 600 the split is 120, so z 330 becomes 570, z 180 becomes 300, and z 60 stays put.
		float split= (width - 360f) / 2f;
		if(shape != 0)
		{
			for(int i= 0;i < list.size();i++)
			{
				Point3f p= (Point3f)list.get(i);
				if(p.z > 300f)
				{
					p.z+= width - 360f;
				}
				else if(p.z > 60f)
				{
					p.z+= split;
				}

				// Each point above y 60 rises by height - 180; at height 600, y 120 becomes 540.
				if(p.y > 60f)
				{
					p.y+= height - 180f;
				}
			}
		}
	}

	public ShapeNode getChild()
	{
		return child;
	}

	@Override
	public void setChild(ShapeNode shapes)
	{
		// Only the old child leaves subGroup here; adding the new one is left to the caller, as
		// applyDescriptor does with addC.
		if(child != null)
		{
			subGroup.removeChild(child);
		}

		if(shapes != null)
		{
			((H2)shapes).setInverted(flipped);
			((H2)shapes).setMirrored(extended);
		}
		child= shapes;
	}

	/**
	 * @param sizeW extra width for this item.
	 * @param sizeH extra height for this item.
	 * @param sizeD extra depth for this item.
	 */
	@Override
	public void resize(float sizeW, float sizeH, float sizeD, CompoundEdit edit)
	{
		if(sizeW != 0)
		{
			// Extended whenever the new width reaches 600: width 400 with sizeW 200 gives 600 and
			// turns it on, while sizeW 199 turns it off.
			setExtended(!(width + sizeW < 600f));
		}

		if(child != null)
		{
			// The child moves by the depth change, by half the width change to stay centred, and
			// by the height change unless the part is flipped.
			child.translate(sizeD, flipped ? 0f : sizeH, sizeW / 2f, null);
		}

		super.resize(sizeW, sizeH, sizeD, edit);
	}

	@Override
	public boolean canMove(float value, int token)
	{
		return canEdit(value, token);
	}

	@Override
	public boolean canEdit(float value, int fields)
	{
		System.out.println(this+".canH("+value+", "+fields+")");
		// Masks are tested in the order 0x10, 0x100, 0x1000, so the first set bit decides. 0x10
		// takes only the five listed values; 0x100 takes multiples of 30 from 270 to 1080, so 300
		// passes and 310 fails.
		if((fields & 0x10) == 0x10)
		{
			if(value == 270f | value == 360f | value == 450f | value == 540f | value == 720f)
			{
				return true;
			}
		}
		else if((fields & 0x100) == 0x100)
		{
			if(value < 270f | value > 1080f | value % 30f != 0f) return false;
			return true;
		}
		else if(((fields & 0x1000) == 0x1000))
		{
			if(value < 90f | value > 6000f | value % 30f != 0f) return false;
			return true;
		}
		return false;
	}

	/**
	 * checks a given value against the values allowed for the given field mask.
	 */
	public static boolean isRotationValid(float angle, int token)
	{
		// Same mask order as canEdit, with no multiple-of-30 test: 0x100 takes any value from 270
		// to 1170, and 0x1000 any value from 270 to 6000.
		if((token & 0x10) == 0x10)
		{
			if(angle == 360f | angle == 450f | angle == 540f | angle == 630f | angle == 720f | angle == 810f | angle == 900f)
			{
				return true;
			}
		}
		else if((token & 0x100) == 0x100)
		{
			if(!(angle < 270f) && !(angle > 1170f)) return true;
		}
		else if(((token & 0x1000) == 0x1000))
		{
			if(!(angle < 270f) && !(angle > 6000f)) return true;
		}
		return false;
	}


	/**
	 * returns the localized equivalent of the name of this fitting based on its attributes.
	 */
	@Override
	public String getLocalizedName(Locale locale)
	{
		// Built once, then returned for any locale until cachedHash is cleared, as setFlipped
		// does.
		if(cachedHash == null)
		{
			ResourceBundle bundle= ResourceBundle.getBundle("AT", locale);
			StringBuilder buffer= new StringBuilder();
			try
			{
				buffer.append(bundle.getString(extended ? "TYPE.T3" : "TYPE.T2"));
				buffer.append('-');
				buffer.append(getLabel());
				buffer.append('-');
				buffer.append((int)width);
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

			// A missing resource key ends the build at that point, and the partial text is cached.
			cachedHash= buffer.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey()
	{
		if(cachedKey == null)
		{
			// Layout: T2 or T3, padded width, padded height, four underscores, material code, then
			// the side suffix for a part that is not extended.
			StringBuilder buffer= new StringBuilder(extended ? "T3" : "T2");
			buffer.append(padToFourDigits(width));
			buffer.append(padToFourDigits(height));
			buffer.append("____");
			buffer.append(System180.getMaterialCode(appearanceId));
			if(!extended && suffix != null) buffer.append(suffix);
			cachedKey= buffer.toString();
		}

		return cachedKey;
	}

	@Override
	protected HashMap collectState()
	{
		HashMap state= super.collectState();
		// Keys 160 to 163 hold this class's fields in the shared map; restoreState reads the same
		// keys.
		state.put(160, child);
		state.put(161, extended);
		state.put(162, flipped);
		state.put(163, leftHalf);
		return state;
	}

	@Override
	protected void restoreState(HashMap state, int typeId)
	{
		child= (ShapeNode)state.get(160);

		Boolean value= (Boolean)state.get(161);
		// A missing entry keeps the current value; child is taken as stored, even when its entry
		// is null.
		if(value != null) extended= value.booleanValue();

		value= (Boolean)state.get(162);
		if(value != null) flipped= value.booleanValue();

		value= (Boolean)state.get(163);
		if(value != null) leftHalf= value.booleanValue();

		// variant replaces typeId, so the incoming type id does not reach the parent restore.
		super.restoreState(state, variant);
	}
}
