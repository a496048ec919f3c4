/*
 * Represents a part sized by width and depth and coloured by an appearance code. Its width can
 * change and it accepts one kind of option. resize and addOption null key and cachedLabel, so the
 * next getPrefix or getLocalizedName call rebuilds them from the current width and option list.
 * Both builders append depth, width, product code, suffix and options, though in different forms
 * and order.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.BranchGroup;

public class C5 extends Component2 implements Externalizable
{
	private static final long serialVersionUID = 0L;
	protected int flags = 0;

	public C5()
	{
	}

	/**
	 * Height is not set here, and ALLOW_DETACH lets the node be detached later.
	 */
	public C5(final float width, final float depth, final int appearanceCode)
	{
		this.width = width;
		this.depth = depth;
		this.appearanceCode = appearanceCode;

		setCapability(BranchGroup.ALLOW_DETACH);
	}

	@Override
	public void resize(final float deltaWidth, final float deltaHeight, final float deltaDepth, final CompoundEdit ce)
	{
		// The arguments are deltas and only the width change is applied. Width 290 with deltaWidth
		// 180 becomes 470, and height and depth deltas are ignored.
		if (deltaWidth != 0)
		{
			width += deltaWidth;
			key = null; // reset key
			cachedLabel = null; // reset label
		}
	}

	@Override
	public void refreshAllGeometries()
	{
	}

	@Override
	public void addOption(final Option option, final CompoundEdit ce)
	{
		// Options with any other id are dropped silently. An option already present (by equals) is
		// neither added twice nor passed on to Component2.
		if (option.getId().equals("PB0301"))
		{
			if (options == null)
			{
				options = new ArrayList();
			}
			if (!options.contains(option))
			{
				options.add(option);
				key = null;
				cachedLabel = null;

				super.addOption(option, ce);
			}
		}
	}

	@Override
	public String getLocalizedName(final Locale locale)
	{
		if (cachedLabel == null)
		{
			final ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			final StringBuilder builder = new StringBuilder();

			try
			{
				// The type entry is chosen by depth, so each depth needs its own TYPE.C5 key in
				// the bundle.
				builder.append(bundle.getString("TYPE.C5" + padToFourDigits(depth)));
				builder.append('-');

				// For depth 51 or 52, widths 290 and 470 print as size words. Any other width is
				// appended as a float, so 350 gives "350.0".
				final boolean disconnectForGridder = depth == 51 | depth == 52;
				if (disconnectForGridder)
				{
					builder.append(width == 290 ? bundle.getString("SUFFIX.SIZE_M") : (width == 470 ? bundle.getString("SUFFIX.SIZE_L") : width));
				}
				else
				{
					builder.append(width);
				}

				builder.append('-');
				builder.append(System180.getProductCode(appearanceCode));

				if (suffix != null)
				{
					builder.append('-');
					builder.append(bundle.getString("SUFFIX." + suffix));
				}

				// Each option adds a space and its OPTION entry. A missing entry stops the label
				// at that point but keeps what was already built.
				if (options != null)
				{
					for (int i = 0; i < options.size(); i++)
					{
						final Option option = options.get(i);
						final String optionId = option.getId();
						builder.append(" " + bundle.getString("OPTION." + optionId));
					}
				}
			} catch (final MissingResourceException exc)
			{
			}

			cachedLabel = builder.toString();
		}

		return cachedLabel;
	}

	@Override
	public String getPrefix()
	{
		if (key == null)
		{
			final StringBuilder builder = new StringBuilder();
			builder.append("C5");

			// Writes the whole part of the width, then one decimal digit if there is a fraction.
			// Width 12.5 gives v = 125 - 120 = 5, appended as ".5". Width 12.34 gives ".3", and
			// further decimals are dropped.
			int v = (int) width;
			builder.append(padToFourDigits(v));

			if (width != v)
			{
				builder.append('.');
				v = (int) (width * 10) - ((int) width * 10);
				builder.append(v);
			}
			padUnderscores(builder, 10);

			builder.append(padToFourDigits(depth));
			builder.append(System180.getProductCode(appearanceCode));

			if (suffix != null)
			{
				builder.append(suffix);
			}

			// Option ids are joined with "|", so instances that differ only in their options get
			// different keys.
			if (options != null)
			{
				for (int i = 0; i < options.size(); i++)
				{
					final Option option = options.get(i);
					final String optionId = option.getId();
					builder.append("|" + optionId);
				}
			}

			key = builder.toString();
		}

		return key;
	}

	@Override
	protected void restoreState(final HashMap state, final int f)
	{
		super.restoreState(state, flags);
	}

}
