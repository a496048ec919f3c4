/*
 * Builds a left or right variant, chosen by the suffix, with three switchable options whose bit
 * values are 1, 2 and 4. The constructor and initGraph create the option switch group. selectCM
 * toggles one option, adds or removes matching KDA children, and goes through addOption or
 * removeOption, which keep the options list and rebuild geometry. The names and keys come from the
 * suffix, the dimensions and the option flags, and the localized name and base key are cached.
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

import org.jogamp.vecmath.Point3f;

public class B6
extends ShapeNode implements Externalizable, SelectionEditor
{
	private static final long serialVersionUID = 0L;

	protected int level = 2;

	protected OptionSwitchGroup optionGroup;

	/**
	 * The suffix is compared to these constants with ==, which works because transformString
	 * returns the constant objects themselves for equal keys.
	 */
	static final String LEFT_CODE = "L";
	static final String RIGHT_CODE = "R";

	public B6()
	{
	}

	public B6(float width, float depth, int appearance, String suffix)
	{
		this.locked = true;
		this.width = width;
		this.depth = depth;
		this.appearanceId = appearance;

		setSuffix(transformString(suffix), null);

		initGraph(level);
	}

	@Override
	protected void initGraph(int level)
	{
		super.initGraph(level);
		initOptions();
	}

	public void configure(String keys, CompoundEdit ce)
	{
		rebuildGeometry();

		C2 n;
		// Adds four child nodes when depth is below S2.maxSize and eight otherwise, each given
		// this node's slot and recorded in ce.
		int z = depth < S2.maxSize ? 4 : 8;

		for (int i = 0; i < z; i++)
		{
			n = new C2(5f, 0f, 16f);
			n.setSlot(slot);
			addC(n, ce);
		}
	}

	@Override
	public void initOptions()
	{
		optionGroup =
			new OptionSwitchGroup(3, width, depth);
		shapeGroup.addChild(optionGroup);

		String side = (suffix == LEFT_CODE ? "BE_L" : "BE_R");
		OptionKD o;

		// Option index i has bit value 2^i, and its shape name ends in that bit as three binary
		// digits, so index 1 is value 2 with 010.
		o = new OptionKD(1, 1, 0f, 0f, 0);
		optionGroup.placeOption(0, o, Appearances.createOptionShape(
				"CM" + side + "001", 7, this));
		o = new OptionKD(2, 2, 0f, 0f, 0);
		optionGroup.placeOption(1, o, Appearances.createOptionShape(
				"CM" + side + "010", 7, this));
		o = new OptionKD(4, 4, 0f, 0f, 0);
		optionGroup.placeOption(2, o, Appearances.createOptionShape(
				"CM" + side + "100", 7, this));
	}

	@Override
	public void updateOptionMask(int alignFlags)
	{
		// All three options become selectable (mask 7) only with alignFlags bit 1 set, width plus
		// depth at least 270 and depth at least 218; width 100, depth 200 fails on depth and gives
		// 0.
		if ((alignFlags & 1) != 0 && !(width + depth < 270f) &&
			!(depth < 218f))
		{
			optionGroup.setSelectionMask(7);
		}
		else
		{
			optionGroup.setSelectionMask(0);
		}
	}

	@Override
	public void selectCM(int i, String key, CompoundEdit ce)
	{
		super.selectCM(i, key, ce);

		int replaceBar = key.contains("K") ? 1 : 0;
		
		OptionCM cm = optionGroup.cms[i];
		int q = cm.quantity;
		float x = cm.offsetWidth,	y = cm.offsetHeight;

		// isOn is read before the toggle, so the branch follows the state the option had when the
		// call began.
		boolean isOn = optionGroup.isOptionOn(i);
		optionGroup.setOptionSelected(i, !isOn);
		if (isOn)
		{
			if ((replaceBar & 1) != 0)
			{
				if (q == 1)
				{
					// With width 400 and depth 300, the left variant puts this KDA at x 0, z
					// -310.5, turned 180 degrees, and the right variant at x -22, z 166, turned
					// 45; q 2 swaps these between the variants.
					KDA d = new KDA(q, 1);

					float angleOffset = 22f;
					float depthOffset = 34f;

					d.setRotation(0f, suffix == LEFT_CODE ? 180f : 45f, 0f);
					d.setLocation(
						suffix == LEFT_CODE ? 0f : -(angleOffset),
						8f,
						suffix == LEFT_CODE ?
							-((width + depth) / 2f - 39.5f) :
							width / 2f - depthOffset);

					if (Appearances.currentSystem() == 2577)
						d.addOption(Appearances.systemOption, null);

					addC(d, null);
				}
				else if (q == 2)
				{
					KDA d = new KDA(q, 1);

					float angleOffset = 22f;
					float depthOffset = 34f;

					d.setRotation(0f, suffix == LEFT_CODE ? -45f : 180f, 0f);
					d.setLocation(
						suffix == LEFT_CODE ? (angleOffset) : 0f,
						8f,
						suffix == LEFT_CODE ?
							(width / 2f - depthOffset) :
							-((width + depth) / 2f - 39.5f));

					if (Appearances.currentSystem() == 2577)
						d.addOption(Appearances.systemOption, null);

					addC(d, null);
				}
				else if (q == 4)
				{
					float depthOffset = 111;
					float bathOffset = 64;

					// yOffset is the same for both variants: with depth 300, xOffset is 39 (or
					// -39) and yOffset 25, so the two pieces sit at z -6.5 and 56.5, the second
					// turned 180 degrees.
					float xOffset = (suffix == LEFT_CODE ? (depth / 2f -
														(depthOffset)) :
														-(depth / 2f -
							(depthOffset)));
					float yOffset =
						(suffix == LEFT_CODE ? (-(depth / 2f - (depthOffset)) +
							(bathOffset)) :
							-(depth / 2f - (depthOffset)) + (bathOffset));

					KDA d = new KDA(q, x, y, 1);
					d.setLocation(xOffset, 8f, yOffset - (31.5f));
					if (Appearances.currentSystem() == 2577)
						d.addOption(Appearances.systemOption, null);
					addC(d, null);

					d = new KDA(q, x, y, 1);
					d.setRotation(0f, 180f, 0f);
					d.setLocation(xOffset, 8f, yOffset + (31.5f));
					if (Appearances.currentSystem() == 2577)
						d.addOption(Appearances.systemOption, null);
					addC(d, null);
				}
			}

			addOption(cm, ce);
		}
		else
		{
			if (subGroup != null)
			{
				// Only KDA children matching this option's quantity, height unit 1, offsetWidth
				// and offsetHeight are removed; other children stay.
				Iterator children = subGroup.getAllChildren();
				while (children.hasNext())
				{
					Object o = children.next();
					if (!(o instanceof KDA))
					{
					}
					else if (((KDA) o).widthUnits != q)
					{
					}
					else if (((KDA) o).heightUnits != 1)
					{
					}
					else if (((KDA) o).depthOffset != x)
					{
					}
					else if (((KDA) o).lift != y)
					{
					}
					else
						removeC((KDA) o, null);
				}
			}

			removeOption(cm, ce);
		}
	}

	@Override
	public void addOption(Option o, CompoundEdit ce)
	{
		// Any option that is neither an OptionKD nor code PB0301 is ignored. An OptionKD is
		// recorded once, before rebuildGeometry, so the rebuilt geometry includes it.
		if (o instanceof OptionKD)
		{
			if (options == null)
				options = new ArrayList<Option>();
			if (!options.contains(o))
			{
				options.add(o);
				rebuildGeometry();
				super.addOption(o, ce);
			}
		}
		else if (o.getCode().equals("PB0301"))
		{
			super.addOption(o, ce);
		}
	}

	@Override
	public void removeOption(Option o, CompoundEdit ce)
	{
		if (o instanceof OptionKD)
		{
			if (options != null)
			{
				for (int i = 0; i < options.size(); i++)
				{
					Option o1 = (Option) options.get(i);
					if (o1.equals(o))
					{
						options.remove(o1);
						rebuildGeometry();
					}
				}
				super.removeOption(o, ce);
			}
		}
		else if (o.getCode().equals("PB0301"))
		{
			if (subGroup != null)
			{
				Iterator children = subGroup.getAllChildren();
				while (children.hasNext())
				{
					ShapeNode n = (ShapeNode) children.next();
					n.removeOption(o, ce);
				}
				super.removeOption(o, ce);
			}
		}
	}

	@Override
	protected String transformString(String key)
	{
		if (key == null) return key;

		if (key.equals(LEFT_CODE))
		{
			return LEFT_CODE;
		}
		else if (key.equals(RIGHT_CODE))
		{
			return RIGHT_CODE;
		}
		return key;
	}

	@Override
	public void setAppearance(int appearance, int mask, CompoundEdit ce)
	{
		// The request is ignored when mask bit 1 is set unless bit 2 is set and appearance has bit
		// 2 or 4. Mask 3 with appearance 1 is ignored; mask 3 with appearance 2 passes.
		if ((mask & 1) == 1 && ((mask & 2) == 0 ||
			(appearance & 6) ==
			0)) return;

		super.setAppearance(appearance, mask, ce);
	}

	@Override
	public String getShapeName(int part)
	{
		String name = (suffix == LEFT_CODE ? "B6_L" : "B6_R");

		// Nonzero flags add KD plus the flags in binary, padded to three digits: flags 5 on the
		// left variant give B6_LKD101, or B6_LKD101_2 for part 2.
		int instOpt = getOptionFlags();
		if (instOpt != 0)
		{
			String s = Integer.toBinaryString(instOpt);
			s = String.format("%3s", s).replace(' ', '0');
			name += "KD" + s;
		}
		if (part > 0) name += "_" + part;

		return name;
	}

	@Override
	public void onList(ArrayList pieces, int align)
	{
		float w = (depth - 210f) / 2f;
		float d = (width + depth - 720f) / 2f;

		for (int i = 0; i < pieces.size(); i++)
		{
			Point3f p = (Point3f) pieces.get(i);
			float x = 0f, y = 0f;

			// Points more than 70 from centre in x move outward by w. Points between z -80 and 80
			// also move sideways by depth/2 - 111 and in z by 3 - depth/4.
			if (p.x > 70)
			{
				x += w;
			}
			else if (p.x < -70)
			{
				x -= w;
			}

			if (p.z > 80)
			{
				// The p.x terms cancel, leaving width/2 ± x - 267: with width 400 and depth 300,
				// the left point (100, 0, 100) ends at (145, 0, 78).
				if (suffix == LEFT_CODE)
				{
					y += ((width / 2f + (p.x + x)) -
						(255f + p.x)) -
						12f;
				}
				else
				{
					y += ((width / 2f - (p.x + x)) -
						(255f - p.x)) -
						12f;
				}
			}
			else if (p.z < -80)
			{
				y -= d;
			}
			else
			{
				float off = (float) (depth / 2f - 111f);
				y += (width + (depth / 2f + 6f)) / 2f - (width + depth) / 2f;

				if (suffix == LEFT_CODE)
				{
					x += off;
				}
				else
				{
					x -= off;
				}
			}

			p.x += x;
			p.z += y;
		}
	}

	public static boolean isValidWidth(float value, int suffix)
	{
		// When bit 0x10 is set, only 413.1 passes and the other bits are not checked, so suffix
		// 0x110 with 500 is rejected.
		if ((suffix & 0x10) != 0)
		{
			if (value == 413.1f)
				return true;
		}
		else if ((suffix & 0x100) != 0)
		{
			return true;
		}
		else if ((suffix & 0x1000) != 0)
		{
			return true;
		}
		return false;
	}

	public static boolean isValidPlacement(float width, float depth,
		int region)
	{
		if ((region & 0x10) != 0)
		{
			if (width == 413.1f && width + depth < 810f)
				return true;
		}
		else if ((region & 0x100) != 0)
		{
			return true;
		}
		else if ((region & 0x1000) != 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public String getLocalizedName(Locale locale)
	{
		// The name is built once, so later calls return it even for another locale. A missing
		// bundle key stops the appending, but the partial text is still cached.
		if (cachedHash == null)
		{
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder b = new StringBuilder();

			try
			{
				// type
				b.append(bundle.getString("TYPE.B6"));

				b.append('-');
				b.append("FEI");

				float width = Math.round(this.width * 10f) / 10f;
				if (width == 413.1f)
				{
					b.append("-M");
				}
				else if (width == 667.7f)
				{
					b.append("-L");
				}

				b.append('-');

				// width and depth
				b.append(width);
				b.append('/');
				b.append((int) depth);

				// appearance
				b.append('-');
				b.append(bundle.getString("MATERIAL." +
							System180.a(appearanceId)));

				// location
				if (suffix != null)
				{
					b.append('-');
					b.append(bundle.getString("SUFFIX." + suffix));
				}
			}
			catch (MissingResourceException mrex)
			{
			}
			cachedHash = b.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey()
	{
		// The tenths digit is (int)(10*width) minus ten times the integer part, so width 667.5
		// adds .5.
		if (cachedKey == null)
		{
			StringBuilder b = new StringBuilder("B6");

			// width
			int val = (int) width;
			b.append(padToFourDigits((float) val));

			// width fraction value
			if (width != val)
			{
				b.append('.');
				b.append(String.valueOf(
						(int) (10f * width) - (val * 10)));
			}

			// depth
			b.append(padToFourDigits(depth));

			padTo(b, 14);

			// appearance
			b.append(System180.a(appearanceId));

			// location
			if (suffix != null)
				b.append(suffix);

			cachedKey = b.toString();
		}
		return cachedKey;
	}

	@Override
	protected void restoreState(HashMap memo, int level)
	{
		// The level is never below this.level, and the switch group is then set from the restored
		// option flags so that the switches match the options.
		super.restoreState(memo, Math.max(level, this.level));
		int mask = getOptionFlags();
		optionGroup.applySelectionMask((long) mask);
	}
}
