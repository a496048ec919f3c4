/*
 * Models a keyed panel: the first letter of layoutName picks the shape variant, and the key slots
 * take their widths from a shared table. After construction, initKeys must run. It fills widths
 * through keyIndices, builds boundsText and topText, marks the enabled keys by adding an OptionTA
 * for each and setting suffix, and rebuilds the geometry. onList then reshapes template
 * coordinates using the per-slot radii and offsets that markActiveKeys recorded. getShapeName,
 * getBaseKey and getLocalizedName compose strings from the same fields, and the name and key stay
 * cached until the options change.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.Point3f;

public class XKD extends ShapeNode implements Externalizable, MarkerInterface
{
private static final long serialVersionUID = 0L;

protected int version = 2;

String layoutName;
float startOffset, endOffset;
/**
 * Width of each key in slot order; the order is reversed against keyIndices when the second
 * character of the layout name is '2'.
 */
float[] widths;
float keyWidth;
/**
 * Indices into both the layout width table and the xmapKeys array, which are passed to initKeys
 * and markActiveKeys.
 */
int[] keyIndices;
boolean hasSpacer;

/**
 * Placeholders until initKeys or restoreState replaces them; both strings feed the localized name
 * and the base key.
 */
String boundsText = "B[0|0|0]", topText = "T[0|0|0]";

/**
 * Room for four active keys only. activeCount is reset on each markActiveKeys call, so more
 * than four enabled keys in one call overflow these arrays. onList reads slots 0 to 3.
 */
private float[] radii = new float[4];
/**
 * Distance from the panel centre to each active slot: half the spare width minus the running start
 * position of the key.
 */
private float[] offsets = new float[4];
/**
 * 1 for a full key, halved for an overhanging end key, and halved again for U, L and T layouts.
 */
private float[] scales = new float[4];
private int activeCount = 0;
private Locale cachedLocale;

public XKD()
	{
	}

public XKD(String layout, float w, float h, float d,
		float startOffset, float endOffset,
		int[] keyIndices, float keyWidth, boolean hasSpacer, int appearanceId)
	{
	this.layoutName = layout;
	this.width = w;
	this.height = h;
	this.depth = d;

	this.startOffset = startOffset;
	this.endOffset = endOffset;

	this.keyIndices = keyIndices;

	this.keyWidth = keyWidth;
	this.hasSpacer = hasSpacer;

	this.appearanceId = appearanceId;

	initGraph(version);
	}

/**
 * Needs keyIndices and layoutName from the constructor. Example: keyIndices [3, 5, 7] with layout
 * "U2" gives widths[0] = layout[7] and widths[2] = layout[3].
 */
public void initKeys(float[] layout, XKT[] xmapKeys)
	{
	this.widths = new float[keyIndices.length];

	boolean revNums = layoutName.length() > 1 && layoutName.substring(1, 2).equals("2");
	for(int i = 0; i < widths.length; i++)
		widths[revNums ? widths.length - 1 - i : i] = layout[keyIndices[i]];

	boundsText = buildBoundsString();
	topText = buildTopString();

	// markActiveKeys reads widths, so it has to run after the fill above.
	markActiveKeys(xmapKeys);

	rebuildGeometry();
	}

/**
 * Does nothing unless hasSpacer is set and keyWidth is positive; in that case suffix and the slot
 * arrays keep their earlier values.
 */
public void markActiveKeys(XKT[] xmapKeys)
	{
	activeCount = 0;
	if(hasSpacer && keyWidth > 0)
		{
		// "D" layouts use one centred slot, which is active only when the key at keyIndices[1]
		// exists and has enabled3.
		if(layoutName.startsWith("D"))
			{
			if(xmapKeys[keyIndices[1]] == null || ! xmapKeys[keyIndices[1]].enabled3)
				return;

			radii[0] = (keyWidth - 90.0f) / 2.0f;
			offsets[0] = 0;
			scales[0] = 1;

			suffix = "_T10";

			float ht = depth - 135.0f;
			float leftOffset = width / 2.0f - offsets[0];
			OptionTA opt = new OptionTA(scales[0],
					radii[0] * 2, 120.0f, ht, leftOffset);
			addOption(opt, null);

			activeCount++;
			}
		else
			{
			int numRebindKeys = 0;
			int numTopKeys = 0;
			float keyOffset = startOffset;

			boolean revNums = layoutName.length() > 1 && layoutName.substring(1, 2).equals("2");

			for(int i = 0; i < keyIndices.length; i++)
				{
				// The enabled test uses the reversed index while widths[i] does not; since widths
				// was filled reversed, both refer to the same key.
				int actualIndex = revNums? keyIndices.length - 1 - i : i;
				if(xmapKeys[keyIndices[actualIndex]] == null || ! xmapKeys[keyIndices[actualIndex]].enabled3)
					 {
					keyOffset += widths[i];
					continue;
					}

				// Example: width 1440, startOffset 45 and a first key 450 wide give radius 180,
				// offset 495 - 45 = 450 and leftOffset 720 - 450 = 270.
				radii[activeCount] = (widths[i] - 90.0f) / 2.0f;
				offsets[activeCount] = (width - widths[i]) / 2.0f - keyOffset;
				scales[activeCount] = 1;

				// An overhanging first key counts as two top keys and an overhanging last key as
				// one; every other enabled key counts as a rebind key.
				if(startOffset < 0 && i == 0)
					{
					numTopKeys += 2;
					scales[activeCount] /= 2f;
					}
				else if(endOffset < 0 && i == widths.length - 1)
					{
					numTopKeys += 1;
					scales[activeCount] /= 2f;
					}
				else
					numRebindKeys++;

				if(layoutName.startsWith("U") | layoutName.startsWith("L") | layoutName.startsWith("T"))
					scales[activeCount] /= 2f;

				float leftOffset = width / 2.0f - offsets[activeCount];

				float ht = layoutName.startsWith("O") | layoutName.startsWith("C") | layoutName.startsWith("I") ?
						depth / 2f : depth;

				OptionTA opt = new OptionTA(scales[activeCount],
						radii[activeCount] * 2, 120.0f, leftOffset, ht);
				addOption(opt, null);

				activeCount++;
				keyOffset += widths[i];
				}

			// Example: two rebind keys plus an overhanging first key give "_T22". With no enabled
			// keys, suffix stays as it was.
			if(numRebindKeys != 0 || numTopKeys != 0)
				{
				StringBuilder sb = new StringBuilder("_T");
				sb.append(numRebindKeys);
				sb.append(numTopKeys);
				suffix = sb.toString();
				}
			}
		}
	}

/**
 * Each distinct option (by equals) is stored once and clears the name and key caches before
 * reaching the superclass; a repeated option is ignored entirely.
 */
@Override
public void addOption(Option option, CompoundEdit ce)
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
	}

/**
 * Drops each entry equal to the option and clears the caches; the superclass is told only when an
 * options list exists.
 */
@Override
public void removeOption(Option option, CompoundEdit ce)
	{
	String code = option.getCode();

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
		super.removeOption(option, ce);
		}
	}

@Override
public void refreshAppearance()
	{
	// The first shape takes the "B" material look for appearanceId, and every other non-null shape
	// takes the default appearance.
	if(shapes.length > 0)
		shapes[0].setAppearance(Appearances.forMaterial("B", appearanceId));
	for(int i = 1; i < shapes.length; i++)
		if(shapes[i] != null)
			shapes[i].setAppearance(Appearances.defaultAppearance);
	}

@Override
public void setAppearance(int id, int property_mask, CompoundEdit ce)
	{
	// Example: mask 1 is ignored, mask 3 with id 1 is ignored, and mask 3 with id 2 passes to the
	// superclass.
	if( (property_mask & 1) == 1 &&
			 ( (property_mask & 2) == 0 || (id & 0xe) == 0))
		return;

	super.setAppearance(id, property_mask, ce);
	}

	@Override
	public void onList(ArrayList coordinates, int flags)
	{
	// Stretch amounts for a template built for depth 405 and width 1440; depth 605, for instance,
	// gives adjWidth 100.
	final float adjWidth = (depth - 405.0f) / 2.0f;
	final float adjDepth = (width - 1440.0f) / 2.0f;

	final float adjSpacer = 22.5f;

	final boolean numKeysDown = layoutName.startsWith("D");

	for(int i = 0; i < coordinates.size(); i++)
		{
		Point3f point = (Point3f) coordinates.get(i);

		if( (flags & 1) != 0)
			{
			// Bit 1 widens in x: points past 90 (past 0 for "D" layouts) move out by adjWidth, and
			// points below -90 move out the other way.
			if(point.x > ( (numKeysDown) ? 0 : 90))
				point.x += adjWidth;
			else if(point.x < -90.0f)
				point.x -= adjWidth;
			}

		// points inside the four key slots follow the slot radius and offset
		if( (flags & 4) != 0)
			{
			// Each slot owns two 45-wide bands around template centres 45, 135, 225 and 315. The
			// upper band moves out by radius - 22.5 and the lower band moves in by the same
			// amount, then both shift by -(centre + offset). Example: r0 180, off0 450, z 60 gives
			// 60 + 157.5 - 495 = -277.5.
			if(point.z > 360.0f)
				point.z += adjDepth;
			else if(point.z > 315.0f)
				point.z += radii[3] - adjSpacer + (-315.0f - offsets[3]);
			else if(point.z > 270.0f)
				point.z += - (radii[3] - adjSpacer) + (-315.0f - offsets[3]);
			else if(point.z > 225.0f)
				point.z += radii[2] - adjSpacer + (-225.0f - offsets[2]);
			else if(point.z > 180.0f)
				point.z += - (radii[2] - adjSpacer) + (-225.0f - offsets[2]);
			else if(point.z > 135.0f)
				point.z += radii[1] - adjSpacer + (-135.0f - offsets[1]);
			else if(point.z > 90.0f)
				point.z += - (radii[1] - adjSpacer) + (-135.0f - offsets[1]);
			else if(point.z > 45.0f)
				point.z += radii[0] - adjSpacer + (-45.0f - offsets[0]);
			else if(point.z > 0.0f)
				point.z += - (radii[0] - adjSpacer) + (-45.0f - offsets[0]);
			else if(point.z < -360.0f)
				point.z -= adjDepth;
			}
		}
	}

@Override
public int getCategory()
	{
	StringBuffer sc = new StringBuffer("PL____________");
	sc.append(System180.materialCode(appearanceId));
	if( (appearanceId & 4) != 0)
		sc.append('V');

	// Example: width 1440 and depth 905 give 1.3032, scaled by the factor for the material key.
	float area = (width * depth) / 1000000f;
	return (int) (area * System180.factorFor(sc.toString()));
	}

@Override
public boolean isOptional()
	{
	return true;
	}

@Override
public float getOpacity()
	{
	// Sums an area term, a fixed value (57367, since dis is true), a perimeter term, an
	// edge-length term, a base value and each option's value times its weight.
	Date date = new Date();
	float opacity = 0;
	boolean dis = true;

	StringBuffer sc = new StringBuffer("PL____________");
	sc.append(System180.materialCode(appearanceId));
	if( (appearanceId & 4) != 0 && dis)
		sc.append('V');

	float area = (width * depth) / 1000000f;

	opacity += 1.3f * area * System180.valueFor(sc.toString());

	opacity += System180.valueForId( ( (appearanceId & 4) != 0 && ! dis)? 57368 : 57367);
	opacity += 0.0544f * (width + width + depth + depth) * System180.valueForId(57369);

	// Example: an "L" layout of width 1440 and depth 905 has length 2345; names not matched use
	// the full perimeter.
	float length = layoutName.startsWith("C") ?
			( (width + width + depth)) :
			layoutName.startsWith("I") ? (width + width) :
			layoutName.startsWith("L") ? (width + depth) :
			layoutName.startsWith("U") ? (width + depth + depth) :
			layoutName.startsWith("T") ? (width) :
			layoutName.startsWith("D") ? (width + depth + depth)
			: (width + width + depth + depth);

	opacity += 0.0544f * length * System180.valueForId(57370);
	opacity += System180.valueForId(45357);

	if(options != null)
		for(int i = 0; i < options.size(); i++)
			opacity += System180.valueFor( ( (Option)options.get(i)).getCode()) *
					( (Option)options.get(i)).weight;

	return opacity;
	}

	@Override
	public int getGeometryFlags(int qualityLevel)
	{
	// 5 sets bits 1 and 4, and 7 adds bit 2.
	if(qualityLevel == 1)
		return 5;
	else
		return 7;
	}

	@Override
	public String getShapeName(int quality)
	{
	// Example: layout "U2", suffix "_T21" and quality 2 give "XKDU_T21_2"; "L" layouts keep their
	// whole name.
	StringBuilder sb = new StringBuilder("XKD");
	sb.append( (layoutName.startsWith("L") ? layoutName : layoutName.substring(0, 1)));
	if(suffix != null)
		sb.append(suffix);
	if(quality > 0)
		{
		sb.append('_');
		sb.append(quality);
		}
	return sb.toString();
	}

	@Override
	public void resize(float newWidth, float newHeight, float newDepth, CompoundEdit ce)
	{
	}

	private String buildBoundsString()
	{
	// Example: start 45, three widths of 450 and end 45 give "B[45|450_450_450|45]"; an empty
	// widths array gives "B[45||45]".
	StringBuilder data = new StringBuilder("B[");
	data.append( (int) startOffset);
	data.append("|");
	for(int i = 0; i < widths.length; i++)
		{
		data.append( (int) widths[i]);
		if(i < widths.length - 1)
			data.append("_");
		}
	data.append("|");
	data.append( (int) endOffset);
	data.append("]");
	return data.toString();
	}

	private String buildTopString()
	{
	StringBuilder data = new StringBuilder("T[");
	// The gap, key and gap values run across the width for "D" layouts and across the depth
	// otherwise. Example for the last case: depth 905 and keyWidth 300 give "T[302|300|302]".
	if(layoutName.startsWith("D"))
		{
		data.append( (int) ( (width - keyWidth) / 2f));
		data.append("|");
		data.append( (int) keyWidth);
		data.append("|");
		data.append( (int) ( (width - keyWidth) / 2f));
		data.append("]");
		}
	else if(layoutName.startsWith("L") | layoutName.startsWith("U") | layoutName.startsWith("T"))
		{
		data.append( (int) ( (depth - keyWidth / 2f)));
		data.append("|");
		data.append( (int) keyWidth);
		data.append("|");
		data.append( (int) - (keyWidth / 2f));
		data.append("]");
		}
	else
		{
		data.append( (int) ( (depth - keyWidth) / 2f));
		data.append("|");
		data.append( (int) keyWidth);
		data.append("|");
		data.append( (int) ( (depth - keyWidth) / 2f));
		data.append("]");
		}
	return data.toString();
	}

@Override
public String getAbbreviatedOptions(boolean details)
	{
	StringBuilder sb = new StringBuilder();

	if(options != null)
		{
		for(int i = 0; i < options.size(); i++)
			{
			if(i > 0)
				sb.append("|");

			Option opt = (Option) options.get(i);
			sb.append(System180.shortCode(opt.getCode(), false));
			if (details)
				sb.append(opt.getDetailCode());
			}
		}

	return sb.toString();
	}

	@Override
	public String getLocalizedOptions(Locale locale, boolean details)
	{
	StringBuilder sb = new StringBuilder();

	if(options != null)
		{
		for(int i = 0; i < options.size(); i++)
			{
			if(i > 0)
				sb.append("|");

			Option opt = (Option) options.get(i);
			sb.append(opt.getLocalizedName(locale, details));
			}
		}

	return sb.toString();
	}

@Override
public String getLocalizedName(Locale locale)
	{
	// Rebuilt when the cache is empty or the locale changes. A missing material key leaves the
	// partial text, such as "DPU[ M[", cached.
	if(cachedHash == null || ! locale.equals(cachedLocale))
		{
		cachedLocale = locale;
		ResourceBundle rb = ResourceBundle.getBundle("AT", locale);

		StringBuilder sb = new StringBuilder("DP");

		try {
			if(layoutName != null)
				sb.append(layoutName.substring(0, 1));
			sb.append("[ M[");
			sb.append(rb.getString("MATERIAL." + System180.materialCode(appearanceId)));
			sb.append("]");

			sb.append(" ");
			sb.append(boundsText);
			sb.append(" ");
			sb.append(topText);
			sb.append("]");
			}
		catch (MissingResourceException ex)
			{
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
		// Example shape: "XKDPU_" + material + "_B[...]_T[...]", followed by "|" plus the code and
		// detail code of each option.
		StringBuilder sb = new StringBuilder("XKD");
		sb.append("P");
		if(layoutName != null)
			sb.append(layoutName.substring(0, 1));
		sb.append("_");
		sb.append(System180.materialCode(appearanceId));

		sb.append("_");

		sb.append(boundsText);
		sb.append("_");
		sb.append(topText);

		if(options != null)
			{
			for(int i = 0; i < options.size(); i++)
				{
				Option opt = (Option) options.get(i);
				sb.append("|");
				sb.append(opt.getCode());
				sb.append(opt.getDetailCode());
				}
			}

		cachedKey = sb.toString();
		}

	return cachedKey;
	}

	@Override
	protected HashMap collectState()
	{
	HashMap props = super.collectState();

	// The keys here must match those read back in restoreState.
	props.put(32, layoutName);

	props.put(33, startOffset);
	props.put(34, endOffset);

	props.put(35, keyWidth);
	props.put(36, hasSpacer);

	props.put(38, boundsText);
	props.put(39, topText);

	props.put(224, widths);
	props.put(225, keyIndices);

	return props;
}

	@Override
	protected void restoreState(HashMap props, int version)
	{
	// The superclass is restored first. The boxed values keep their current field values when
	// absent, but layoutName, boundsText and topText are overwritten even with null.
	super.restoreState(props, this.version);

	layoutName = (String) props.get(32);

	Float wid = (Float) props.get(33);
	if(wid != null)
		startOffset = wid.floatValue();

	Float dep = (Float) props.get(34);
	if(dep != null)
		endOffset = dep.floatValue();

	Float esh = (Float) props.get(35);
	if(esh != null)
		keyWidth = esh.floatValue();

	Boolean spc = (Boolean) props.get(36);
	if(spc != null)
		hasSpacer = spc.booleanValue();

	boundsText = (String) props.get(38);
	topText = (String) props.get(39);

	float[] w = (float[]) props.get(224);
	if(w != null)
		widths = w;

	int[] i = (int[]) props.get(225);

	if(i != null)
		keyIndices = i;
	}
}
