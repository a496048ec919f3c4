/*
 * Holds one serializable person entry with rank, level, name parts, code, label, note, tag, bit
 * flags, scale, weight and comment. The array constructor fills fields by position from a split
 * record, and getFullName joins the first and last name with a single space.
 */
package net.raltaren.system;

import java.io.Serializable;

public class PersonRecord implements Serializable {
    private int rank, level;
    private String title;
    private String firstName;
    private String lastName;
    /**
     * These defaults stay when the array constructor gets a short array: flags 0, and scale and
     * weight 1.
     */
    private int flags = 0;
    private String code;
    private String label;
    private String note;
    private String tag;
    private float scale = 1;
    private float weight = 1;
    private String comment;

    private static final long serialVersionUID = 0;

    public PersonRecord()
    {       
    }
    
    /**
     * Fills fields by position and skips any index past the array's end, so short rows keep their
     * defaults. The order is rank, level, title, first name, last name, note, label, code, flags,
     * weight, scale and comment. Number fields throw NumberFormatException on text that does not
     * parse.
     */
    public PersonRecord(String[] values)
    {
        if (values.length > 0)
            rank = Integer.parseInt(values[0]);
        if (values.length > 1)
            level = Integer.parseInt(values[1]);
        if (values.length > 2)
            title = values[2];
        if (values.length > 3)
            firstName = values[3];
        if (values.length > 4)
            lastName = values[4];
        if (values.length > 5)
            note = values[5];
        if (values.length > 6)
            label = values[6];
        if (values.length > 7)
            code = values[7];
        // Flags are read as hex text, so "1f" gives 31.
        if (values.length > 8)
            flags = Integer.parseInt(values[8], 16);
        // Index 9 is weight and index 10 is scale, the reverse of the field order.
        if (values.length > 9)
            weight = Float.parseFloat(values[9]);
        if (values.length > 10)
            scale = Float.parseFloat(values[10]);
        if (values.length > 11)
            comment = values[11];
    }
    
    /**
     * Adds the space only when both parts are non-empty; for example, "Ann" and "" give "Ann".
     * Both names must be non-null, since length() is called on each.
     */
    public String getFullName()
    {
        StringBuffer buf = new StringBuffer();
        String s0 = getFirstName();
        String s1 = getLastName();
        if (s0.length() > 0)
        {
            buf.append(s0);
        }
        if (s0.length() > 0 && s1.length() > 0)
            buf.append(" ");
        if (s1.length() > 0)
        {
            buf.append(s1);
        }
        return buf.toString();
    }

    public int getRank()
    {
        return rank;
    }

    public String getComment()
    {
        return comment;
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    /**
     * The array constructor never fills the tag; only setTag sets it.
     */
    public String getTag()
    {
        return tag;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public int getFlags()
    {
        return flags;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public float getScale()
    {
        return scale;
    }

    public void setScale(float scale)
    {
        this.scale = scale;
    }

    public float getWeight()
    {
        return weight;
    }

    public void setWeight(float weight)
    {
        this.weight = weight;
    }
}
