/*
 * A Java 3D BranchGroup describing one option by its code, weight (default 1.0) and label.
 * Serialization writes a single HashMap built by saveState (key 1 code, key 2 weight), and
 * readExternal passes it to restoreState; subclasses extend both with their own keys. The label is
 * not saved.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.jogamp.java3d.BranchGroup;

public class Option extends BranchGroup implements Externalizable
{
	private static final long serialVersionUID = 0;
	String code;
	float weight = 1.0F;
	String label;

	public Option()
	{}

	public Option(String c)
	{
		code = c;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equal only for the exact same runtime class and equal codes; two null codes count as
		// equal.
		if (obj != null && obj.getClass().equals(getClass()))
		{
			String code = ((Option) obj).code;
			if (code == null)
			{
				if (this.code == null)
					return true;
			}
			else if (code.equals(this.code))
				return true;
		}
		return false;
	}

	public void collectInto(ArrayList list, int mask)
	{}

	public String getDetailCode()
	{
		return null;
	}

	public String getLocalizedName(Locale locale, boolean truncate)
	{
		// A null label is cached as an empty string, so this never returns null.
		if (label == null)
			label = "";
		return label;
	}

	public String getCode()
	{
		return code;
	}

	protected HashMap saveState()
	{
		HashMap attrs = new HashMap();
		attrs.put(1, code);
		attrs.put(2, weight);
		return attrs;
	}

	protected void restoreState(HashMap attrs)
	{
		Object value = attrs.get(1);
		// Missing or wrongly typed values leave the field at its current value.
		if (value instanceof String)
			code = ((String) value);
		value = attrs.get(2);
		if (value instanceof Float)
			weight = ((Float) value).floatValue();
	}

	@Override
	public void writeExternal(ObjectOutput outsrc)
	{
		try
		{
			// Any other ObjectOutput raises NotSerializableException, which sneakyThrow rethrows
			// unchanged.
			if (!(outsrc instanceof ObjectOutputStream))
				throw new NotSerializableException();

			ObjectOutputStream out = (ObjectOutputStream) outsrc;

			out.writeObject(saveState());
		}
		catch (Throwable $ex)
		{
			throw sneakyThrow($ex);
		}
	}

	@Override
	public void readExternal(ObjectInput insrc)
	{
		try
		{
			if (!(insrc instanceof ObjectInputStream))
				throw new NotSerializableException();

			ObjectInputStream in = (ObjectInputStream) insrc;
			HashMap hmap = (HashMap) in.readObject();

			restoreState(hmap);
		}
		catch (Throwable $ex)
		{
			throw sneakyThrow($ex);
		}
	}

	/**
	 * The cast to T is erased at runtime, so any Throwable, checked or not, is rethrown unwrapped;
	 * the return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(
		Throwable t)
		throws T
	{
		throw (T) t;
	}
}
