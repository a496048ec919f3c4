/*
 * Builds a display label and a key for a part identified by its appearance code and optional
 * suffix. Both strings are computed on first request and cached in cachedLabel and key.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class C3 extends Component2 implements Externalizable
{
	private static final long serialVersionUID = 0L;
	protected int flags = 0;

	public C3()
	{
		// Default appearance code; both strings use it through System180.getProductCode.
		appearanceCode = 2561;
	}

	@Override
	public void resize(final float newWidth, final float newHeight, final float newDepth, final CompoundEdit ce)
	{
	}

	@Override
	public void refreshAllGeometries()
	{
	}

	@Override
	public String getLocalizedName(final Locale locale)
	{
		// The label is cached after the first call, so later calls ignore their locale until
		// cachedLabel is cleared.
		if (cachedLabel == null)
		{
			final ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			final StringBuilder builder = new StringBuilder();

			// A missing TYPE.C3 entry leaves the label empty, and a missing suffix entry leaves it
			// ending in a dash.
			try
			{
				builder.append(bundle.getString("TYPE.C3"));
				builder.append('-');
				builder.append(System180.getProductCode(appearanceCode));

				if (suffix != null)
				{
					builder.append('-');
					builder.append(bundle.getString("SUFFIX." + suffix));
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
			// The key starts with a fixed C3 head padded with underscores, followed directly by
			// the product code and the raw suffix, with no separators.
			builder.append("C3____________");
			builder.append(System180.getProductCode(appearanceCode));

			if (suffix != null)
			{
				builder.append(suffix);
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
