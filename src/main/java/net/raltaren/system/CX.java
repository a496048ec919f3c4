/*
 * Represents a component identified only by a string key plus an integer amount. The key serves as
 * the prefix and selects the TYPE entry for the label. The amount is written by getStateMap and
 * read back by restoreState under entry 160. setAppearance and setSuffix have empty bodies here,
 * so those calls leave the key and label as they are.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class CX extends Component2 implements Externalizable
{

	private static final long serialVersionUID = 0L;
	protected int flags = 0;

	protected int amount;

	public CX()
	{
	}

	/**
	 * initGroups receives the flags field, which is 0 at this point; the override below only sets
	 * ALLOW_DETACH.
	 */
	public CX(final String key, final int amount)
	{
		this.key = key;
		this.amount = amount;

		initGroups(flags);
	}

	@Override
	protected void initGroups(final int flags)
	{
		setCapability(ALLOW_DETACH);
	}

	public int getAmount()
	{
		return amount;
	}

	@Override
	public void clearCache()
	{
	}

	@Override
	public void resize(final float newWidth, final float newHeight, final float newDepth, final CompoundEdit ce)
	{
	}

	@Override
	public void setAppearance(final int appearanceCode, final int f, final CompoundEdit ce)
	{
	}

	@Override
	public void refreshAllGeometries()
	{
	}

	@Override
	public void setSuffix(final String suffix, final CompoundEdit ce)
	{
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
				// A missing entry is printed to standard output, and the empty builder becomes the
				// cached label.
				builder.append(bundle.getString("TYPE." + key));
			} catch (final MissingResourceException exc)
			{
				System.out.println("CX " + exc.getMessage());
			}

			cachedLabel = builder.toString();
		}

		return cachedLabel;
	}

	@Override
	public String getPrefix()
	{
		// Returns the key given to the constructor or restored from entry 1, with no caching or
		// formatting.
		return key;
	}

	@Override
	protected HashMap getStateMap()
	{
		final HashMap state = super.getStateMap();
		state.put(160, amount);

		return state;
	}

	@Override
	protected void restoreState(final HashMap state, final int f)
	{
		// Entry 1 is cast to String, so if it is absent key becomes null.
		key = (String) state.get(1);

		final Integer a = (Integer) state.get(160);
		// An absent entry 160 keeps the current amount, for instance 0 on an instance made with
		// the no-argument constructor.
		if (a != null)
		{
			amount = a.intValue();
		}

		super.restoreState(state, flags);
	}

}
