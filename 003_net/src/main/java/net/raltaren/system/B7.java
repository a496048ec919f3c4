/*
 * Extends the left or right option node with a PB0301 option. Adding it switches the system
 * appearance, passes the option to the children and adds four C5 children; removing it undoes
 * these steps. OptionKD handling, the selection logic and option-mask restoring come from B6.
 * Shape names skip the option tag for part 2, and the names and keys use the B7 prefix.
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

public class B7 extends B6 implements Externalizable,
SelectionEditor
{
	private static final long serialVersionUID = 0L;

	/**
	 * The level given to initGraph and restoreState; B6's max with its own level 2 still yields 3.
	 */
	protected int defaultLevel = 3;

	static final String LEFT_ARM_CODE = "LA";
	static final String RIGHT_ARM_CODE = "RA";

	public B7()
	{
	}

	public B7(float width, float depth, int appearance, String suffix)
	{
		this.width = width;
		this.depth = depth;

		this.appearanceId = appearance;
		setSuffix(transformString(suffix), null);

		initGraph(defaultLevel);
		rebuildGeometry();
	}

	@Override
	public void addOption(Option o, CompoundEdit ce)
	{
		if (o instanceof OptionKD)
		{
			super.addOption(o, ce);
		}
		else if (o.getCode().equals("PB0301"))
		{
			// A PB0301 already in the list is ignored. It is added before refreshAppearance so
			// that the lookup picks system 2577.
			if (options == null)
				options = new ArrayList<Option>();
			if (!options.contains(o))
			{
				options.add(o);

				refreshAppearance();

				if (subGroup != null)
				{
					Iterator items = subGroup.getAllChildren();
					while (items.hasNext())
					{
						ShapeNode n = (ShapeNode) items.next();
						n.addOption(o, ce);
					}
				}

				super.addOption(o, ce);

				// Widths are rounded to one decimal, so with width 413.1 and depth 300 the pairs
				// use 413.1 and 713.1. Of each pair, the first is selectable and the second
				// carries the option.
				float pb_width = Math.round((width + depth) * 10f) / 10f;
				float tv_width = Math.round(width * 10f) / 10f;

				ShapeNode n;
				n = new C5(tv_width, 71f,
					2561);
				n.setSuffix(suffix, null);
				n.setSelectable(true);
				addC(n, null);

				n=new C5(pb_width,72f,2561);
				n.setSuffix(suffix,null);
				n.setSelectable(true);
				addC(n,null);

				n=new C5(tv_width,71f,2561);
				n.setSuffix(suffix,null);
				n.addOption(o,null);
				addC(n,null);

				n=new C5(pb_width,72f,2561);
				n.setSuffix(suffix,null);
				n.addOption(o,null);
				addC(n,null);
			}
		}
	}

	@Override
	public void removeOption(Option o, CompoundEdit ce)
	{
		if (o instanceof OptionKD)
		{
			super.removeOption(o, ce);
		}
		else if (o.getCode().equals("PB0301") && options != null)
		{
			// Only the first matching entry is handled. Every child drops the option, C5 children
			// are removed, and then the appearance is refreshed before B6's removal.
			for (int i = 0; i < options.size(); i++)
			{
				Option o1 = (Option) options.get(i);
				if (o1.equals(o))
				{
					options.remove(o1);

					if (subGroup != null)
					{
						ShapeNode in = null;
						Iterator items = subGroup.getAllChildren();
						while (items.hasNext())
						{
							in = (ShapeNode) items.next();
							in.removeOption(o, ce);

							if (in instanceof C5)
							{

								removeC(in, null);
							}
						}
					}
					refreshAppearance();
					super.removeOption(o, ce);
					return;
				}
			}
		}
	}
 
	@Override
	public void refreshAppearance()
	{
		// Stays 2561 unless a PB0301 option is present. Shape 0 takes the material, shape 1 the
		// inner appearance and shape 2 the system appearance, all keyed by the part-0 name.
		int systemId = 2561;
		ArrayList<Option> optionsList = options;
		if (optionsList != null)
		{
			for (int i = 0; i < optionsList.size(); i++)
			{
				Option o = (Option) optionsList.get(i);
				if (o.getCode().equals("PB0301"))
				{
					systemId = 2577;
				}
			}
		}

		String shapeName = getShapeName(0);

		shapes[0].setAppearance(Appearances.forShape(shapeName, appearanceId));
		shapes[1].setAppearance(Appearances.innerAppearance);
		shapes[2].setAppearance(Appearances.forShape(shapeName, systemId));
	}

	public static boolean isValidArmWidth(float value, int suffix)
	{
		if ((suffix & 0x10) != 0)
		{
			// Under bit 0x10 both 413.1 and 667.7 pass, unlike B6.isValidWidth.
			if (value == 413.1f | value == 667.7f)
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

	@Override
	public String getShapeName(int part)
	{
		String name = (suffix == LEFT_CODE ? "B7_L" : "B7_R");

		int instOpt = getOptionFlags();
		// Part 2 never carries the option tag: with flags 3, part 1 is B7_LKD011_1 but part 2 is
		// B7_L_2.
		if (instOpt != 0
			&& part != 2
			)
		{
			String s = Integer.toBinaryString(instOpt);
			s = String.format("%3s", s).replace(' ', '0');
			name += "KD" + s;
		}
		if (part > 0) name += "_" + part;
		return name;
	}

	@Override
	public String getLocalizedName(Locale locale)
	{
		if (cachedHash == null)
		{
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder b = new StringBuilder();

			try
			{
				// type
				b.append(bundle.getString("TYPE.B7"));

				b.append('-');
				b.append("FEIV");

				// This mirrors B6 with the B7 type key and FEIV.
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
		if (cachedKey == null)
		{
			StringBuilder b = new StringBuilder("B7");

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
		// The level argument is ignored in favour of defaultLevel 3.
		super.restoreState(memo, defaultLevel);
	}
}
