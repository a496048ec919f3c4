/*
 * Builds a node whose depth of 870 can be treated as a reduced 430 through effectiveDepth, and
 * this drives the layout, name and key. The reduced flag is recomputed on configure and resize,
 * and it is saved and restored under key 0xa4. Adding PB0301 switches the system appearance and
 * adds four C5 children; removing it deletes every C5 child. Valid depths are 430 and 870, and the
 * valid offsets depend on the region bits.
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
import org.jogamp.vecmath.Point3f;

public class B8 extends ShapeNode implements Externalizable
{
	private static final long serialVersionUID = 0L;

	protected int defaultLevel = 5;
	/**
	 * True whenever depth is exactly 870, which makes effectiveDepth report 430.
	 */
	protected boolean reduced;

	public B8()
	{
	}

	public B8(float width, float depth, int appearance)
	{
		locked = true;
		this.width = width;
		this.depth = depth;
		appearanceId = appearance;

		initGraph(defaultLevel);
	}

	public void configure(String keys, CompoundEdit ce)
	{
		keys.substring(keys.length() - 6);
		reduced = (depth == 870f);
		rebuildGeometry();
	}

	@Override
	public void refreshAppearance()
	{
		int systemId = 2561;
		if (options != null)
		{
			for (int i = 0; i < options.size(); i++)
			{
				Option o = (Option) options.get(i);
				if (o.getCode().equals("PB0301"))
				{
					systemId = 2577;
				}
			}
		}

		String shapeName = getShapeName(0);

		shapes[0].setAppearance(Appearances.forShape(shapeName, appearanceId));
		shapes[1].setAppearance(Appearances.innerAppearance);
		Appearance appearances =
			Appearances.forShape(shapeName, systemId);

		shapes[2].setAppearance(appearances);

		shapes[3].setAppearance(Appearances.edgeAppearance);
		shapes[4].setAppearance(Appearances.edgeAppearance);
	}

	@Override
	public void setAppearance(int appearance, int mask, CompoundEdit ce)
	{
		if ((mask & 1) == 1 && ((mask & 2) == 0 ||
				(appearance & 6) ==
						0)) return;

		super.setAppearance(appearance, mask, ce);
	}

	protected float effectiveDepth()
	{
		// Returns 430 only when the flag is set and depth is still 870; otherwise it returns the
		// real depth.
		return (reduced && depth == 870f ? 430f :
				depth);
	}

	@Override
	public void resize(float dw, float dh, float dd, CompoundEdit ce)
	{
		// A zero change does nothing. Otherwise the flag is recomputed from the new depth and the
		// node shifts in z by half the width change, so dw 90 moves it 45.
		if (dw == 0 && dh == 0 && dd == 0) return;

		super.resize(dw, dh, dd, ce);

		reduced = (depth == 870f);
		translate(0f, 0f, dw / 2f, null);
	}

	@Override
	public int getGeometryFlags(int part)
	{
		// Parts 1 and 2 get 5, parts 3 and 4 get 4, and every other part gets 7.
		if (part == 1)
			return 5;

		if (part == 2)
			return 5;

		if (part == 3)
			return 4;

		if (part == 4)
			return 4;

		return 7;
	}

	@Override
	public String getShapeName(int part)
	{
		String name = "B8";

		getOptionFlags();
		if (part > 0) name += "_" + part;
		return name;
	}

	@Override
	public void onList(ArrayList pieces, int align)
	{
		// With width 540 and a reduced depth, d is (430 - 180)/2 = 125 and w is 180. Bit 1 pushes
		// x outward by d, bit 4 pushes z by w, and bit 0x10 adds (width - 18)/2 to z.
		float d = (effectiveDepth() - 180f) / 2f;
		float w = (width - 180f) / 2f;

		for (int i = 0; i < pieces.size(); i++)
		{
			Point3f p = (Point3f) pieces.get(i);

			if ((align & 1) != 0)
			{
				p.x += (p.x > 0 ? d : -d);
			}
			if ((align & 4) != 0)
			{
				p.z += (p.z > 0) ? w : -w;
			}

			if ((align & 0x10) != 0)
			{
				p.z += (width - 18) / 2f;
			}
		}
	}

	@Override
	public void addOption(Option o, CompoundEdit ce)
	{
		if (o.getCode().equals("PB0301"))
		{
			if (options == null)
				options = new ArrayList<Option>();
			// Options other than PB0301 are ignored. Duplicates are skipped, and four full-width
			// C5 children follow: two selectable and two carrying the option.
			if (!options.contains(o))
			{
				options.add(o);

				refreshAppearance();

				super.addOption(o, ce);

				ShapeNode n;
				n = new C5(width, 81f,
					2561);
				n.setSelectable(true);
				addC(n, null);
				n = new C5(width, 82f,
					2561);
				n.setSelectable(true);
				addC(n, null);
				n = new C5(width, 81f,
					2561);
				n.addOption(o, null);
				addC(n, null);
				n = new C5(width, 82f,
					2561);
				n.addOption(o, null);
				addC(n, null);
			}
		}
	}

	@Override
	public void removeOption(Option o, CompoundEdit ce)
	{
		// Every C5 child is removed, not only those added with the option. The superclass call
		// runs whenever the code matches and the list exists.
		if (o.getCode().equals("PB0301") && options != null)
		{
			for (int i = 0; i < options.size(); i++)
			{
				Option o1 = (Option) options.get(i);
				if (o1.equals(o))
				{
					options.remove(o1);

					if (subGroup != null)
					{
						ShapeNode in = null;
						Iterator items =
							subGroup.getAllChildren();
						while (items.hasNext())
						{
							in = (ShapeNode) items.next();
							if (in instanceof C5)
							{
								removeC(in, null);
							}
						}
					}
					refreshAppearance();
				}
			}
			super.removeOption(o, ce);
		}
	}

	@Override
	public boolean isDrawable(float value, int suffix)
	{
		return isValidDepth(value, suffix);
	}

	public static boolean isValidDepth(float value, int suffix)
	{
		return (value == 430f | value == 870f);
	}

	@Override
	public boolean canSelect(float value, int suffix)
	{
		return isValidOffset(value, suffix);
	}

	public static boolean isValidOffset(float value, int suffix)
	{
		if ((suffix & 0x10) != 0)
		{
			// Under bit 0x10 only multiples of 90 from 360 to 900 pass; bits 0x100 and 0x1000
			// accept any value.
			if (value == 360f | value == 450f | value == 540f | value == 630f | value == 720f | value == 810f | value == 900f)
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
	public String getLocalizedName(Locale locale)
	{
		if (cachedHash == null)
		{
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder b = new StringBuilder();

			try
			{
				// type
				b.append(bundle.getString("TYPE.B8"));

				b.append('-');
				b.append("SFA");

				b.append('-');

				// width and depth
				b.append((int) width);
				b.append('/');
				// The depth shown is the effective one, so a reduced 870 appears as 430.
				b.append((int) effectiveDepth());

				// appearance
				b.append('-');
				b.append(bundle.getString("MATERIAL." +
							System180.a(appearanceId)));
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
			StringBuilder b = new StringBuilder("B8");

			// width and depth
			b.append(padToFourDigits(width));
			b.append(padToFourDigits(effectiveDepth()));

			b.append("____");

			// appearance
			b.append(System180.a(appearanceId));

			cachedKey = b.toString();
		}
		return cachedKey;
	}

	@Override
	protected HashMap collectState()
	{
		HashMap memo = super.collectState();
		memo.put(0xa4, reduced);
		return memo;
	}

	@Override
	protected void restoreState(HashMap memo, int level)
	{
		Object n;
		n = memo.get(0xa4);
		// Missing or non-Boolean entries leave the flag unchanged. It is set before the superclass
		// restore, which always uses defaultLevel 5.
		if (n instanceof Boolean)
			reduced = (Boolean) n;

		super.restoreState(memo, defaultLevel);
	}
}
