/*
 * Table cell renderer that shows each value as text from a Format, and shows null or an empty
 * string as blank text.
 */
package net.raltaren.system;

import java.text.Format;

import javax.swing.table.DefaultTableCellRenderer;

class FormattedCellRenderer extends DefaultTableCellRenderer
{

    public FormattedCellRenderer(Format format)
    {
    
        if(format == null)
        {
            throw new NullPointerException();
        } else
        {
            this.format = format;
            return;
        }
    }

    public void setValue(Object obj)
    {
        // Anything else goes to format.format, which throws IllegalArgumentException for an object
        // type the Format cannot handle.
        if(obj == null | ((obj instanceof String) && ((String) obj).length() == 0))
            setText("");
        else
            setText(format.format(obj));
    }

    public void setFormat(Format format)
    {
        this.format = format;
    }

    private Format format;
}
