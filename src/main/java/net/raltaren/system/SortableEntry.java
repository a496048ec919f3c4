/*
 * Holds one order row: a part, its level, quantity, net value, flag and note. Rows are ordered by
 * the part's prefix, first by the position of its first letter in ORDER and then by the whole
 * prefix text. Display names and option texts come from the part, localized for the given locale.
 * Serialization writes all fields as a single map keyed by integers, and reading expects that same
 * map, so both methods must keep the keys in step.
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
import java.util.Locale;
import java.util.Map;

/**
 * This class manages data contained in the Order table.
 *
 */
public class SortableEntry implements Externalizable, Comparable
{

    private static final long serialVersionUID = 0L;

    /**
     * Ranks the first letters of prefixes: a letter that comes earlier in this string sorts first.
     */
    final static String ORDER = "XGDKMBVSTAZNIHLFCY";

    Component2 part;
    private int level;
    int quantity;
    float netValue;
    boolean flagged;
    String note;

    // The externalizable interface requires a public no-arg constructor
    public SortableEntry()
    {
    };

    /**
     * The part is stored as given, so entries copied from one another share the same part object.
     */
    public SortableEntry(final Component2 part, final int level, final int quantity,
                         final float netValue, final boolean flagged, final String note)
    {
        this.part = part;
        this.level = level;
        this.quantity = quantity;
        this.netValue = netValue;
        this.flagged = flagged;
        this.note = note;
    }

    @Override
    public int compareTo(final Object o)
    {
        // An object of any other type makes this entry sort first.
        if (!(o instanceof SortableEntry))
            return -1;
        String one = part.getPrefix();
        String two = ((SortableEntry)o).part.getPrefix();

        // Both prefixes must be non-empty, or charAt throws.
        char oA = one.charAt(0);
        char oB = two.charAt(0);
        // Example: "G5" against "X2" gives indexes 1 and 0, so the result is 1 and "X2" sorts
        // first. A letter missing from ORDER has index -1 and ranks before every listed letter.
        if (oA != oB)
        {
            // different first letters are ordered by their position in ORDER
            return ((ORDER.indexOf(oA) > ORDER.indexOf(oB)) ? 1 : -1);
        }
        else
        {
            // When the first letters match, the whole prefixes are compared as Strings and the
            // result is reduced to -1, 0 or 1, so "K10" sorts before "K9".
            int c = one.compareTo(two);
            if (c < 0)
            {
                return -1;
            }
            else if (c > 0)
            {
                return 1;
            }

            return 0;
        }
    }

    public String getTitle()
    {
        return part.getBaseName();
    }
    
    public int getLevel()
    {
        return level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public String getName()
    {
        return part.getPrefix();
    }

    public String getDisplayName(final Locale locale,
                                 final boolean isExtended)
    {
        if (isExtended)
        {
            // The extended name is the localized name followed by a space and the option text,
            // when that text is non-empty.
            StringBuilder sb = new StringBuilder(part.getLocalizedName(locale));
          
            String options = part.getLocalizedOptionText(locale, true);
            if (options != null && options.length() != 0)
            {
                sb.append(' ');
                sb.append(options);
            }
            return sb.toString();
        }
        else
        {
            return part.getLocalizedName(locale);
            }
        }            

    public String getText(final Locale locale,
                              final boolean includeNames)
    {
    return part.getLocalizedOptionText(locale, includeNames);
    }


    public String getLabel(boolean extend)
    {
    return part.getOptionCodes(extend);
    }


    public float getNetValue()
    {
        return netValue;
    }

 
    public boolean isFlagged()
    {
        return flagged;
    }

    public String getNote()
    {
        return note;
    }


    @Override
    public void writeExternal(final ObjectOutput out) throws IOException
    {
        // Only an ObjectOutputStream is accepted, because the map is written with its writeObject.
        if (!(out instanceof ObjectOutputStream))
        {
            throw new NotSerializableException();
        }


    // Keys 2 and 3 are not used, and readExternal reads back keys 0, 1 and 4 to 7.
    Map<Integer, Object> data = new HashMap<>();
    data.put(0, part);
    data.put(1, level);
    data.put(4, quantity);
    data.put(5, netValue);
    data.put(6, flagged);
    data.put(7, note);
        ((ObjectOutputStream)out).writeObject(data);
    }

    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        if (!(in instanceof ObjectInputStream))
                    {
                        throw new NotSerializableException();
                    }


        try
        {


        // Each value is cast back to the type it was written as. level, quantity, netValue and
        // flagged are unboxed, so a missing key among them throws a NullPointerException.
        Map<Integer, Object> data = (HashMap)((ObjectInputStream)in).readObject();
        this.part = (Component2)data.get(0);
        level = (Integer)data.get(1);
        quantity = (Integer)data.get(4);
        netValue = (Float)data.get(5);
        flagged = (Boolean)data.get(6);
        note = (String)data.get(7);
        }
    catch(OptionalDataException e)
    {
    // An optional-data or end-of-file error is passed on to the caller.
    throw e;
    }
    catch(EOFException e)
    {
    throw e;
    }
    }
}
