/*
 * A single-shape 20 by 20 by 32 node placed by a rotation and a translation, whose only accepted
 * option is code PB0301; attaching it switches the appearance id to 0xa11. The suffix, normalised
 * by transformString, selects the right-hand shape name "NBR" and is added to the localized name
 * and to the base key. Option changes refresh the appearance and clear both caches for a lazy
 * rebuild.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Vector3f;

public class NB extends ShapeNode implements Externalizable
{
	private static final long serialVersionUID = 0;
	final static String LEFT = "L";
	final static String RIGHT = "R";

	public NB()
	{}

	/**
	 * A null rotation or translation leaves that part of transform as it was; the transform is
	 * pushed to transformGroup either way.
	 */
	public NB(AxisAngle4f rotation, Vector3f translation)
	{
		this.width = 20;
		this.height = 20;
		this.depth = 32;
		this.rotation = rotation;
		this.translation = translation;
		this.appearanceId = 0xa01;
		initGraph(nodeType);
		if (this.rotation != null)
			this.transform.setRotation(this.rotation);
		if (this.translation != null)
			this.transform.setTranslation(this.translation);
		this.transformGroup.setTransform(this.transform);
	}

	public void onLabelChanged(String label, CompoundEdit undoable)
	{
		rebuildGeometry();
	}

	@Override
	public void addOption(Option option, CompoundEdit undoable)
	{
		// Any other option code is silently ignored, as are duplicates.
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
			// Reached only for PB0301 when the list exists, even if nothing matched.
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

		Appearance app = Appearances.getAppearance(getShapeName(0), id);
		shapes[0].setAppearance(app);
	}

	@Override
	public void setAppearance(int index, int mask, CompoundEdit undoable)
	{
		// With mask bit 0 set, the call passes only if mask bit 2 is set and the index is odd:
		// mask 5 with index 3 proceeds, while mask 1 returns.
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

	/**
	 * Returns the shared LEFT or RIGHT constant instead of the argument, so a result equal to "R"
	 * is the very object getShapeName compares with ==. Other strings and null come back
	 * unchanged.
	 */
	@Override
	protected String transformString(String str)
	{
		if (str != null)
		{
			if (str.equals("L"))
				return LEFT;
			if (str.equals("R"))
				return RIGHT;
		}
		return str;
	}

	@Override
	public int getGeometryFlags(int shapeIndex)
	{
		return 0;
	}

	@Override
	public String getShapeName(int index)
	{
		// A suffix that is the RIGHT constant gives "NBR"; null or any other suffix gives "NB".
		return suffix == RIGHT ? "NBR" : "NB";
	}

	@Override
	public String getLocalizedName(Locale locale)
	{
		// Not keyed by locale, so the first result stays cached until an option change. The text
		// is the type name, "NB", the material code, an optional "-" with the translated suffix,
		// then the option names.
		if (cachedHash == null)
		{
			ResourceBundle resources = ResourceBundle.getBundle("AT", locale);
			StringBuilder sb = new StringBuilder();
			try
			{
				sb.append(resources.getString("TYPE.NB"));
				sb.append('-');
				sb.append("NB");
				sb.append('-');
				sb.append(System180.materialCode(appearanceId));
				if (suffix != null)
				{
					sb.append('-');
					sb.append(resources.getString("SUFFIX." + suffix));
				}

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
			// A fixed 14-character prefix; for example suffix R and option PB0301 give this
			// prefix, then the material code, then "R|PB0301".
			sb.append("NB____________");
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
}
