/*
 * Builds a display label and a key for a part sized by width, height and depth. getLocalizedName
 * and getPrefix each build their string once from these fields and the suffix. They store it in
 * cachedLabel or key and return the stored value on later calls. The no-argument constructor sets
 * nothing itself and leaves the fields to Component2 and restoreState.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class C2 extends Component2 implements Externalizable
{
	private static final long serialVersionUID = 0L;
	protected int flags = 0;

	public C2()
	{
	}

	/**
	 * Sets the ALLOW_DETACH capability so the node can later be detached from a live Java 3D scene
	 * graph.
	 */
	public C2(final float width, final float height, final float depth)
	{
		this.width = width;
		this.height = height;
		this.depth = depth;

		setCapability(ALLOW_DETACH);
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
		// The label is built only on the first call, so that call's locale sticks until
		// cachedLabel is set back to null.
		if (cachedLabel == null)
		{
			final ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			final StringBuilder builder = new StringBuilder();

			// If TYPE.C2 is missing, nothing is appended and an empty label is cached. If only the
			// suffix entry is missing, the label ends with the dash appended before it.
			try
			{
				builder.append(bundle.getString("TYPE.C2"));
				builder.append('-');
				builder.append("FTI");
				builder.append('-');
				builder.append("\u00f8");
				// The casts truncate, so width 60.7 and height 40.2 give "60x40".
				builder.append((int) width);
				builder.append('x');
				builder.append((int) height);
				builder.append('-');
				builder.append("VZ");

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
			builder.append("C2");
			// Only width and depth go into the key; height does not.
			builder.append(padToFourDigits(width));
			builder.append(padToFourDigits(depth));
			builder.append("____");
			builder.append("VZ");

			if (suffix != null)
			{
				builder.append(suffix);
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
