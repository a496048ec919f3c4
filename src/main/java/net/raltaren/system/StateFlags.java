/*
 * Holds two ints, face and state, and serializes them as a HashMap keyed 1 and 2, so a reader can
 * cope with a missing entry. countStateBits looks only at the low five bits of state.
 */
package net.raltaren.system;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.HashMap;

/**
 * The StateFlags bitmask
 */
public class StateFlags implements Externalizable
{
    private static final long serialVersionUID = 0L;

    int face, state;

    /**
     * Externalizable restores an object through a public no-arg constructor before calling
     * readExternal, so this constructor must stay.
     */
    public StateFlags()
    {
    }

    public StateFlags(int face, int state)
    {
        this.face = face;
        this.state = state;
    }

    /**
     * Counts how many of the five lowest state bits are set.
     */
    public int countStateBits()
    {
        int n = 0;
        // For example, state 0x13 (bits 1, 2 and 16) gives 3; bits from 0x20 upward are never
        // counted.
        if ((state & 1) != 0)
        {
            n++;
        }
        if ((state & 2) != 0)
        {
            n++;
        }
        if ((state & 4) != 0)
        {
            n++;
        }
        if ((state & 8) != 0)
        {
            n++;
        }
        if ((state & 0x10) != 0)
        {
            n++;
        }
        return n;
    }

    public void writeExternal(ObjectOutput output) throws IOException
    {
        // Only an ObjectOutputStream can carry the map as a whole object here, so any other
        // ObjectOutput is refused.
        if (!(output instanceof ObjectOutputStream))
        {
            throw new java.io.NotSerializableException();
        }

        HashMap map = new HashMap();
        map.put(1, face);
        map.put(2, state);

        ObjectOutputStream out = (ObjectOutputStream) output;
        out.writeObject(map);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        if (!(input instanceof ObjectInputStream))
        {
            throw new java.io.NotSerializableException();
        }

        try
        {

            ObjectInputStream in = (ObjectInputStream) input;
            HashMap map = (HashMap) in.readObject();
            Integer i = (Integer) map.get(1);

            // A missing key leaves the field at its current value, which is 0 for an object built
            // by the no-arg constructor.
            if (i != null)
            {
                face = i.intValue();
            }
            i = (Integer) map.get(2);
            if (i != null)
            {
                state = i.intValue();
            }
        }
        catch (OptionalDataException ode)
        {
            // Logged to standard output and rethrown, so callers still see the failure.
            System.out.println(ode);
            throw ode;
        }
        catch (EOFException eofe)
        {
            System.out.println(eofe);
            throw eofe;
        }
    }
}
