/*
 * Models a 20 by 20 by 2 node whose shapes form a rows by columns grid. rebuildGeometry gives each
 * cell geometry named "N2.row.col", then refreshAppearance gives every cell one shared appearance.
 * The appearance id is appearanceId, unless an option coded PB0301 or KTL001 is attached, which
 * switches it to 0xa11. Adding or removing an option refreshes the appearance and clears cachedKey
 * and cachedHash, which getBaseKey and getLocalizedName rebuild on their next call.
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
import org.jogamp.java3d.Geometry;


public class N2 extends ShapeNode implements Externalizable
{
	private static final long serialVersionUID = 0;

	protected int rows = 1;
	/**
	 * Static, so one column count is shared by every N2 and N3 instance.
	 */
	protected static int columns = 1;
	protected int variant;
	private transient Locale cachedLocale;

	public N2()
	{}

	/**
	 * Only this constructor calls initGraph and rebuildGeometry; the other constructors build no
	 * graph.
	 */
	public N2(int variant, int appearanceId)
	{
		this.variant = variant;

		this.width = 20;
		this.height = 20;
		this.depth = 2;
		this.appearanceId = appearanceId;

		initGraph(rows);
		rebuildGeometry();
	}

	public N2(int appearanceId)
	{
		this.appearanceId = appearanceId;
		this.width = 20;
		this.height = 20;
		this.depth = 2;
	}

	@Override
	public void resize(
		float deltaX,
		float deltaY,
		float deltaZ,
		CompoundEdit undoable)
	{}

	/**
	 * A duplicate under Option.equals (same class and code) is ignored and touches neither the
	 * caches nor super. Otherwise the appearance is refreshed at once, because it depends on the
	 * option codes.
	 */
	@Override
	public void addOption(Option option, CompoundEdit undoable)
	{
		if (options == null)
			options = new ArrayList();

		if (!options.contains(option))
		{
			options.add(option);
			refreshAppearance();
			cachedKey = null;
			cachedHash = null;
			super.addOption(option, undoable);
		}
	}

	@Override
	public void removeOption(Option option, CompoundEdit undoable)
	{
		option.getCode();
		if (options != null)
		{
			for (int i = 0; i < options.size(); i++)
			{
				Option opt = (Option) options.get(i);
				if (opt.equals(option))
				{
					options.remove(opt);
					refreshAppearance();
					cachedKey = null;
					cachedHash = null;
				}
			}
			// Called whenever the list exists, even if no entry matched.
			super.removeOption(option, undoable);
		}
	}

	@Override
	public int getGeometryFlags(int shapeIndex)
	{
		return 0;
	}

	/**
	 * Ignores the index and always names cell 0,0, so refreshAppearance looks up one appearance
	 * for all cells.
	 */
	@Override
	public String getShapeName(int index)
	{
		return "N2." + 0 + "." + 0;
	}

	@Override
	public void refreshAppearance()
	{
		int id = appearanceId;
		if (options != null)
		{
			for (int i = 0; i < options.size(); i++)
			{
				String code = ((Option) options.get(i)).getCode();
				// Later options win, though both codes give the same id; for example appearanceId
				// 0xd01 with KTL001 attached gives 0xa11.
				if (code.equals("PB0301"))
					id = 0xa11;
				else if (code.equals("KTL001"))
					id = 0xa11;
			}
		}

		Appearance app = Appearances.getAppearance(getShapeName(0), id);
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < columns; col++)
			{
				int n = row * columns + col;
				shapes[n].setAppearance(app);
			}
		}
	}

	/**
	 * When mask bit 0 is set, even indices are ignored: mask 1 with index 2 returns here, while
	 * with index 3 it reaches super.
	 */
	@Override
	public void setAppearance(int index, int mask, CompoundEdit undoable)
	{
		if ((mask & 1) == 1)
			if ((index & 1) == 0)
				return;
		super.setAppearance(index, mask, undoable);
	}

	@Override
	public void rebuildGeometry()
	{
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < columns; col++)
			{
				int n = row * columns + col;
				Geometry geo = Appearances.getGeometry("N2." + row + "." + col, 0, this);
				shapes[n].setGeometry(geo);
			}
		}
		refreshAppearance();
	}

	@Override
	public String getLocalizedName(Locale locale)
	{
		// Cached per locale until an option changes. A missing resource stops the text where it
		// failed, and that partial text is cached.
		if (cachedHash == null || !locale.equals(cachedLocale))
		{
			ResourceBundle resources = ResourceBundle.getBundle("AT", locale);
			StringBuilder sb = new StringBuilder();
			try
			{
				sb.append(resources.getString("TYPE.N2"));
				sb.append('-');
				sb.append("NO");
				sb.append('-');
				sb.append((int) width);
				sb.append('-');
				// Only appearance id 0xd01 gets a translated material name; other ids append the
				// raw material code. Width is truncated, so 20.7 shows as 20.
				if (appearanceId == 0xd01)
				{
					sb.append(
						resources.getString(
							"MATERIAL." + System180.materialCode(appearanceId)));
				}
				else
					sb.append(System180.materialCode(appearanceId));

				if (options != null)
				{
					for (int i = 0; i < options.size(); i++)
					{
						sb.append(
							" "
								+ resources.getString(
									"OPTION."
										+ ((Option) options.get(i))
											.getCode()));
					}
				}
			}
			catch (MissingResourceException localException)
			{}
			cachedHash = sb.toString();
			cachedLocale = locale;
		}
		return cachedHash;
	}

	/**
	 * Built from the prefix, the padded width, the material code and the optional suffix, then "|"
	 * and each option code; for example options A and B end the key with "|A|B". The key stays
	 * cached until an option change clears it.
	 */
	@Override
	public String getBaseKey()
	{
		if (cachedKey == null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("N2");
			sb.append(padToFourDigits(width));
			padTo(sb, 14);
			sb.append(System180.materialCode(appearanceId));

			if (suffix != null)
				sb.append(suffix);

			if (options != null)
				for (int i = 0; i < options.size(); i++)
					sb.append("|" + ((Option) options.get(i)).getCode());

			cachedKey = sb.toString();
		}
		return cachedKey;
	}

	@Override
	protected void restoreState(HashMap state, int persistentShapeCount)
	{
		super.restoreState(state, rows);
	}
}
