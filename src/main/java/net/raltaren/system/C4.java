/*
 * Gives a part with no dimensions or suffix in its strings a constant key and a label taken from a
 * single bundle entry. Both strings are cached after the first call.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class C4 extends Component2 implements Externalizable
{
	private static final long serialVersionUID = 0L;
	protected int flags = 0;

	@Override public void resize(final float newWidth, final float newHeight, final float newDepth, final CompoundEdit ce)
	{
	}

	@Override public void refreshAllGeometries()
	{
	}

	@Override public String getLocalizedName(final Locale locale)
	{
		// Computed once. A missing TYPE.C4 entry is swallowed and the empty string is cached, so
		// later calls also return empty text.
		if (cachedLabel == null)
		{
			final ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			final StringBuilder builder = new StringBuilder();

			try
			{
				builder.append(bundle.getString("TYPE.C4"));
			} catch (final MissingResourceException exc)
			{
			}

			cachedLabel = builder.toString();
		}

		return cachedLabel;
	}

	@Override public String getPrefix()
	{
		if (key == null)
		{
			final StringBuilder builder = new StringBuilder();
			// The key is the same for every instance and does not depend on size, appearance or
			// suffix.
			builder.append("C4____________RS");
			key = builder.toString();
		}

		return key;
	}

	@Override protected void restoreState(final HashMap state, final int f)
	{
		super.restoreState(state, flags);
	}
}
