/*
 * Describes a part sized only by width, whose key and label are built lazily from width,
 * appearance product code and accepted options, then cached in key and cachedLabel. Changing the
 * width through resize or adding a "PB0301" option sets both caches to null, so the next getPrefix
 * or getLocalizedName call rebuilds them from current state. Neither text includes the suffix, and
 * refreshAllGeometries does nothing.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class C6 extends Component2 implements Externalizable
{
	private static final long serialVersionUID = 0L;
	/**
	 * Nothing in this class assigns flags, so restoreState passes 0 unless a subclass changes it.
	 */
	protected int flags = 0;

	public C6()
	{
	}

	/**
	 * Only width and appearance code are set; height and depth keep whatever the base class gives
	 * them.
	 */
	public C6(final float width, final int appearanceCode)
	{
		this.width = width;
		this.appearanceCode = appearanceCode;

		setCapability(ALLOW_DETACH);
	}

	@Override
	public void resize(final float deltaWidth, final float deltaHeight, final float deltaDepth, final CompoundEdit ce)
	{
		// Height and depth deltas are ignored. The width delta is added, so width 60 with delta 30
		// becomes 90, and the caches are cleared so the next key reads 90.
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
		// Only "PB0301" is accepted; other options and duplicates never reach the base class.
		if (option.getId().equals("PB0301"))
		{
			if (options == null)
			{
				options = new ArrayList();
			}
			if (!options.contains(option))
			{
				// The list must hold the option before the caches are cleared, because rebuilding
				// them reads it.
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
		// Built once and reused whatever locale later calls pass. Width is truncated, so 60.7
		// shows as 60. A missing entry caches the partial text.
		if (cachedLabel == null)
		{
			final ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			final StringBuilder builder = new StringBuilder();

			try
			{
				builder.append(bundle.getString("TYPE.C6"));
				builder.append('-');
				builder.append((int) width);
				builder.append('-');
				builder.append(System180.getProductCode(appearanceCode));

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
			builder.append("C6");
			builder.append(padToFourDigits(width));
			builder.append("________");
			builder.append(System180.getProductCode(appearanceCode));

			// Option ids join the key in insertion order, each after a "|".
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
	protected void restoreState(final HashMap state, final int count)
	{
		super.restoreState(state, flags);
	}
}
