/*
 * Builds a stand-side assembly entirely out of child parts. The constructor runs buildLayout once,
 * and buildLayout adds pipes, knots, grid parts and a stand through addC, choosing the pieces from
 * bits of flags and mirroring them for the left or right hand. The node has no geometry of its
 * own, so appearance and option changes are passed on to the children in subGroup. The text name
 * and the base key are built from flags, height and width and cached in cachedHash and cachedKey;
 * adding or removing an option clears both.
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

public class XKB extends ShapeNode implements Externalizable
{
private static final long serialVersionUID = 0L;
protected int version = 0;

/**
 * Bit 20 of flags selects the right-hand variant; when it is clear the parts are mirrored to the
 * left.
 */
public static final int FLAG_RIGHT = 1024 * 1024;
public static final int FLAG_WIDE = 2048 * 1024;

/**
 * Besides being a size, 160 is also used as a mask on flags (bits 32 and 128); any of those bits
 * selects the long layout and the two-sided name and key.
 */
public static final int SHORT_KEY_SIZE = 80;
public static final int LONG_KEY_SIZE = 160;

/**
 * As a mask, 80 covers bits 16 and 64; any of them selects the short layout when no long bit is
 * set, and the "K" leg type in the name and key.
 */
public static final int SHORT_KEY_HEIGHT = 80;
public static final int LONG_KEY_HEIGHT = 160;

protected int flags = 0;

protected boolean symmetric = false;

public XKB()
	{
	}

/**
 * The part tree is built right away, with slot 0, an empty user string and no compound edit, after
 * the graph has been set up with this node's version.
 */
public XKB(float width, float height, float depth, int flags,
		boolean symmetric)
	{
	this.width = width;
	this.height = height;
	this.depth = depth;
	this.flags = flags;
	this.symmetric = symmetric;

	appearanceId = 2561;

	initGraph(version);
	buildLayout(0, "", null);
	}

@Override
public void buildLayout(int currencyId, String user, CompoundEdit ce)
	{
	slot = currencyId;

	int patId = 2561;

	boolean left = (flags & FLAG_RIGHT) == 0;

	// The side parts sit half the depth away from the centre; the extra 2 of leftOffset applies
	// only when depth is 0 and the piece is left-handed.
	float mirr = depth / 2;
	float leftOffset = mirr == 0? 2 : 0;

	// mult is +1 for the right hand and -1 for the left; multiplying x positions and y rotations
	// by it mirrors the whole layout.
	int mult = ( (flags & FLAG_RIGHT) != 0)? 1 : -1;

	if( (flags & LONG_KEY_SIZE) != 0)
		{
		// leg height depends on the stand type bit
		float h = (flags & 1) != 0? height - 118 : height - 178;

		BentPipe bp = new BentPipe(width, h - 166);
		bp.setRotationDegrees(0, (float) (mult * 90), 0);
		bp.setTranslation( (float) mult * mirr,
				left? height - (217f + leftOffset) : height - 217f,
				0);
		bp.selectable = false;
		addC(bp, ce);

		// This is the diagonal of a width-sided square, matching the 45 degree turn of this pipe
		// that runs back to z = -width; width 100 gives about 141.4.
		float w2 = (float) Math.sqrt(Math.pow(width, 2) * 2);
		bp = new BentPipe(w2, h - 132);
		bp.setRotationDegrees(0, (float) (mult * 45), 0);
		bp.setTranslation( (float) mult * mirr,
				left? height - (217f + leftOffset) : height - 217f,
				-width);
		bp.selectable = false;
		addC(bp, ce);

		KnotMulti km = new KnotMulti(h);
		km.setRotationDegrees(0, 0, 90);
		km.setTranslation( (float) (width + mirr) * mult,
				height - (h + 48),
				0);
		km.selectable = false;
		addC(km, ce);

		// Fifteen grid parts are stacked 2 units apart, from h+51 down to h+79 below the top, and
		// the tiered part at h+81 follows directly after the last one.
		for(int i = 0; i < 15; i++)
			{
			ShapeNode gp = new GridPart(0, patId);
			gp.setRotationDegrees(0, 0, 90);
			gp.setTranslation( (float) (width + mirr) * mult,
					height - (h + 51 + 2 * i),
					0);
			addC(gp, ce);
			}

		ShapeNode tgp = new TieredGridPart(0, patId);
		tgp.setRotationDegrees(0, 0, 90);
		tgp.setTranslation( (float) (width + mirr) * mult,
				height - (h + 81),
				0);
		addC(tgp, ce);
		}
	else if( (flags & SHORT_KEY_HEIGHT) != 0)
		{
		float h = height - 247;

		// sqrt(112.5) is about 10.61, so w_temp2 is width minus about 25.61; w_temp3 is that run
		// along a 45 degree diagonal, and h_temp1 is the full length of the diagonal segment as it
		// drops by h.
		double w_temp1 = Math.sqrt(112.5);
		double w_temp2 = width - (w_temp1 + 15.0);
		double w_temp3 = Math.sqrt(Math.pow(w_temp2, 2) * 2);
		double h_temp1 = Math.sqrt(Math.pow(w_temp3, 2) + Math.pow(h, 2));
		float h_temp2 = h + 168 - 15;

		double w2 = width - 30f;
		// Example: width 330 and height 547 give h 300, w2 300 and h_temp2 453, so hypo =
		// sqrt(300² + 451²) ≈ 541.7 and ang = atan(453/300) ≈ 56.5 degrees; the knot gets a length
		// of 571.7.
		float hypo = (float) Math.sqrt(Math.pow(w2, 2) +
				Math.pow(h_temp2 - 2f, 2));

		double h_temp4 = Math.atan(h_temp2 / w2);
		float ang = (float) Math.toDegrees(h_temp4);

		Knot1 knot = new Knot1(hypo + 30f, ang);
		knot.setRotationDegrees(0, (float) (mult * 90), 0);
		knot.setTranslation( (float) mult * mirr,
				height - 49, 0);
		knot.selectable = false;
		addC(knot, ce);

		float rot1 = (float) Math.toDegrees(Math.atan(h / w_temp3));
		float rot2 = (float) Math.toDegrees(Math.acos(w_temp2 / h_temp1));
		float rot3 = (float) Math.toDegrees(Math.atan(h_temp1 / h));

		// The tilt of the diagonal segment changes sign for the left hand, so it mirrors along
		// with mult.
		if( (flags & FLAG_RIGHT) == 0)
			rot3 = -rot3;

		ShapeNode bp = new RotatedSegment( ( (float) h_temp1) + 30f,
				rot1, -rot2, rot3);
		bp.setRotationDegrees(0, (float) (mult * 45), 0);
		bp.setTranslation( (float) mult * mirr,
				height - 217f,
				-width);
		bp.selectable = false;
		addC(bp, ce);

		// The end of the third segment is moved 15 units along the normal of the knot's slope (the
		// sin and cos of the same angle), and its length and angle come from the shifted point
		// (w3, h3).
		float target_offset = 15f;
		float o_x = (float) Math.sin(h_temp4) * target_offset;
		float o_y = (float) Math.cos(h_temp4) * target_offset;
		float w3 = (float) w2 - o_x;
		float h3 = h + o_y;
		double h_temp5 = Math.sqrt(Math.pow(h3, 2) + Math.pow(w3, 2));
		double h_temp6 = Math.atan(h3 / w3);
		bp = new RotatedSegment( (float) h_temp5 + 30f,
				(float) Math.toDegrees(h_temp6), -90, 0);
		bp.setRotationDegrees(0, (float) (mult * 90), 0);
		bp.setTranslation( (float) mult * mirr,
				height - 217f,
				0);
		bp.selectable = false;
		addC(bp, ce);
		}

	// stand part selected by the low flag bits
	if( (flags & 1) != 0)
		{
		// When both bits are set, bit 1 wins. Either stand sits at the far edge, x = (mirr +
		// width) * mult, and the bit 2 stand also adds one extra typed item.
		ShapeNode stand = new XKF(flags);
		stand.setTranslation( (float) (mirr + width) * mult, 0, 0);
		addC(stand, ce);
		stand.align(0f, 1);
		}
	else if( (flags & 2) != 0)
		{
		ShapeNode stand = new XKR(75f, flags);
		stand.setTranslation( (float) (mirr + width) * mult, 0, 0);
		addC(stand, ce);
		addC(new TypedItem("ISK_M8__807991VZ", 1), ce);
		}
	}

/**
 * Only the option with code "PB0301" is handled; any other option is ignored. A new one is stored
 * once and clears the name and key caches. Each child then receives it, except plain GridParts
 * that are not tiered, which receive Appearances.gridOption in its place.
 */
@Override
public void addOption(Option option, CompoundEdit ce)
	{
	String code = option.getCode();
	if(code.equals("PB0301"))
		{
		if(options == null)
			options = new ArrayList();
		if(! options.contains(option))
			{
			options.add(option);
			cachedKey = null;
			cachedHash = null;
			super.addOption(option, ce);
			}

		if(subGroup != null)
			{
			for(Iterator i = subGroup.getAllChildren(); i.hasNext(); )
				{
				ShapeNode n = (ShapeNode) i.next();

				if(n instanceof GridPart && ! (n instanceof TieredGridPart))
					n.addOption(Appearances.gridOption, ce);
				else
					n.addOption(option, ce);
				}
			}

		super.addOption(option, ce);
		}
	}

@Override
public void removeOption(Option option, CompoundEdit ce)
	{
	// Unlike addOption, this works for any code. Children drop the same option (plain GridParts
	// drop gridOption), then each stored entry equal to it is removed and the caches are cleared
	// before the superclass call.
	String code = option.getCode();

	if(subGroup != null)
		{
		Object part = null;
		for(Iterator i = subGroup.getAllChildren(); i.hasNext(); )
			{
			ShapeNode n = (ShapeNode) i.next();

			if(n instanceof GridPart && ! (n instanceof TieredGridPart))
				n.removeOption(Appearances.gridOption, ce);
			else
				n.removeOption(option, ce);
			}
		}

	if(options != null)
		{
		for(int s = 0; s < options.size(); s++)
			{
			Option opt = (Option) options.get(s);
			if(opt.equals(option))
				{
				options.remove(opt);
				cachedKey = null;
				cachedHash = null;
				}
			}
		}

	super.removeOption(option, ce);
	}

@Override
public void resize(float w, float h, float d, CompoundEdit ce)
	{
	}

/**
 * Only the children are refreshed; this node has no own shapes to update.
 */
@Override
public void refreshAppearance()
	{
	if(subGroup != null)
		for(Iterator i = subGroup.getAllChildren(); i.hasNext(); )
			 ( (ShapeNode) i.next()).refreshAppearance();
	}

@Override
public void setAppearance(int id, int property_mask, CompoundEdit ce)
	{
	if(subGroup != null)
		for(Iterator i = subGroup.getAllChildren(); i.hasNext(); )
			 ( (ShapeNode) i.next()).setAppearance(id, property_mask, ce);
	super.setAppearance(id, property_mask, ce);
	}

@Override
public void applyAppearance(Appearance a, int property_mask)
	{
	if(subGroup != null)
		for(Iterator i = subGroup.getAllChildren(); i.hasNext(); )
			 ( (ShapeNode) i.next()).applyAppearance(a, property_mask);
	}

@Override
public String getShapeName(int quality)
	{
	return null;
	}

@Override
public void rebuildGeometry()
	{
	}

@Override
public String getLocalizedName(Locale locale)
	{
	// The text is built once and reused until an option change clears cachedHash, so a later call
	// with another locale gets the same text. If a bundle key is missing, the message is printed
	// and the partial text is cached.
	if(cachedHash == null)
		{
		StringBuilder sb = new StringBuilder();

		try {
			ResourceBundle rb = ResourceBundle.getBundle("AT", locale);

			// handInt is 3 (both sides) when any long bit is set, otherwise 1 for the right hand
			// and 2 for the left; it picks the bundle key suffix R, L or RL.
			int handInt = ( (flags & LONG_KEY_SIZE) != 0)? 3 : ( (flags & FLAG_RIGHT) != 0)? 1 : 2;
			String hand = rb.getString("TYPE." + "XKB" + (handInt == 1 ? "R" : (handInt == 2 ? "L" : "RL")));

			sb.append(hand);
			sb.append(" ");

			// leg type
			sb.append(rb.getString("TYPE." + "XKB_LEG_" + ( (flags & SHORT_KEY_HEIGHT) != 0? "K" : "D")));

			sb.append(' ');
			sb.append("TS-K");
			sb.append(" H:");
			sb.append( (int) height);
			sb.append(' ');
			sb.append( (int) width);

			sb.append('/');
			sb.append(140);
			sb.append('/');
			sb.append( (int) width);
			}
		catch (MissingResourceException ex)
			{
			System.out.println(ex.getMessage());
			}

		cachedHash = sb.toString();
		}

	return cachedHash;
	}

@Override
public String getBaseKey()
	{
	if(cachedKey == null)
		{
		// Example: stand bit 1 set, no short or long bits and the right hand append the digits 1,
		// 2 and 1 after the material code; each stored option then adds "|" and its code.
		StringBuilder sb = new StringBuilder("XKB270_140");

		sb.append(padToFourDigits(height));

		padTo(sb, 14);

		sb.append(System180.materialCode(appearanceId));

		// stand flag
		sb.append( (flags & 1) != 0? 1 : 2);

		// leg type flag
		sb.append( (flags & SHORT_KEY_HEIGHT) != 0? 1 : 2);

		// hand flag
		sb.append( (flags & LONG_KEY_SIZE) != 0? 3 : (flags & FLAG_RIGHT) != 0? 1 : 2);

		if(options != null)
			for(int o = 0; o < options.size(); o++)
				{
				Option opt = (Option) options.get(o);
				sb.append("|" + opt.getCode());
				}

		cachedKey = sb.toString();
		}

	return cachedKey;
	}

	@Override
	protected HashMap collectState()
	{
	HashMap props = super.collectState();

	props.put(224, Integer.valueOf(flags));

	return props;
}

@Override
protected void restoreState(HashMap props, int version)
{
	// If the key is missing, the current flags stay. The superclass is handed this node's own
	// version field, not the argument.
	Integer itemFlags = (Integer) props.get(224);
	if(itemFlags != null)
		flags = itemFlags.intValue();

	super.restoreState(props, this.version);
}
}
