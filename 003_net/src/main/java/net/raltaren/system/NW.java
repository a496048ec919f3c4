/*
 * A single-shape node with a persisted mirrored flag, whose only accepted option is code PB0301,
 * which switches the appearance id to 0xa11. collectState adds the flag to the inherited state
 * map, and restoreState reads it back before delegating. Option changes refresh the appearance and
 * clear cachedKey and cachedHash, which getLocalizedName and getBaseKey rebuild lazily.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class NW extends ShapeNode implements Externalizable
{
	private static final long serialVersionUID = 0;
	protected boolean mirrored = false;

	public NW()
	{}

	/**
	 * Sets no size and calls no initGraph.
	 */
	public NW(int appearanceId)
	{
		this.appearanceId = appearanceId;
	}

	@Override
	public void addOption(Option option, CompoundEdit undoable)
	{
		// Other option codes and duplicates are ignored.
		if (option.getCode().equals("PB0301"))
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
	}

	@Override
	public void removeOption(Option option, CompoundEdit undoable)
	{
		if (option.getCode().equals("PB0301") && options != null)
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
			super.removeOption(option, undoable);
		}
	}

	@Override
	public void refreshAppearance()
	{
		int id = appearanceId;
		if (options != null)
		{
			for (int i = 0; i < options.size(); i++)
			{
				if (((Option) options.get(i)).getCode().equals("PB0301"))
					id = 0xa11;
			}
		}
		// The null check lets this run before shapes exist; in that case no appearance is applied.
		if (shapes != null)
			shapes[0].setAppearance(Appearances.getAppearance(getShapeName(0), id));
	}

	@Override
	public void setAppearance(int index, int mask, CompoundEdit undoable)
	{
		// Same filter as NB: with mask bit 0 set, only odd indices with mask bit 2 set get
		// through.
		if ((mask & 1) == 1)
			if (((mask & 4) == 0) || ((index & 1) == 0))
				return;
		super.setAppearance(index, mask, undoable);
	}

	@Override
	public void resize(
		float deltaX,
		float deltaY,
		float deltaZ,
		CompoundEdit undoable)
	{}

	@Override
	public String getLocalizedName(Locale locale)
	{
		// Unlike the base key, the localized name omits the suffix; it is cached regardless of
		// locale until an option change.
		if (cachedHash == null)
		{
			ResourceBundle resources = ResourceBundle.getBundle("AT", locale);
			StringBuilder sb = new StringBuilder();
			try
			{
				sb.append(resources.getString("TYPE.NW"));
				sb.append('-');
				sb.append("NW");
				sb.append('-');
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
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey()
	{
		if (cachedKey == null)
		{
			StringBuilder sb = new StringBuilder();
			// A fixed 14-character prefix, then the material code, the suffix and the option codes
			// joined with "|".
			sb.append("NW____________");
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
	protected HashMap collectState()
	{
		HashMap state = super.collectState();

		// Stored under key 161, boxed as a Boolean.
		state.put(Integer.valueOf(161), Boolean.valueOf(mirrored));

		return state;
	}

	@Override
	protected void restoreState(HashMap state, int persistentShapeCount)
	{
		// A missing key leaves mirrored unchanged, and the caller's shape count is replaced with
		// nodeType.
		Boolean v = (Boolean) state.get(Integer.valueOf(161));
		if (v != null)
			mirrored = v.booleanValue();

		super.restoreState(state, nodeType);
	}
}
