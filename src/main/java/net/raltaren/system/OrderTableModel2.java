package net.raltaren.system;

import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

/**
 * This class implements the TableModel interface and provides data for the order table.
 *
 */
public class OrderTableModel2 extends AbstractTableModel
{

    protected int variant;
    protected ArrayList rows;
    protected ResourceBundle messages;
    protected boolean editable;

    /**
     * Loaded once for the class from the classpath and shared by all models.
     */
    final static ImageIcon placeholderIcon = new ImageIcon(OrderTableModel2.class.getResource("/images/004.png"));

    public OrderTableModel2(final ResourceBundle messages, final boolean editable, int tableVariant)
    {
        this.variant = 2;
        this.rows = new ArrayList();
        this.editable = false;
        this.messages = messages;
        this.editable = editable;
        // The variant is also the column count. Only 2 and 4 get column headers and values; other
        // values give empty columns.
        this.variant = tableVariant;
    }

    @Override
    public String getColumnName(final int columnIndex)
    {
        try
        {
            // Variant 4 has the columns icon, count, description and unit net value.
            if (variant == 4)
            {
                switch (columnIndex)
                {
                case 0:
                    return "";
                case 1:
                    return messages.getString("order.list.count.label");
                case 2:
                    return messages.getString("order.list.description.label");
                case 3:
                    return messages.getString("order.list.singleNetValue.label");
                default:
                    return "";
                }
            }
            if (variant == 2)
            {
                switch (columnIndex)
                {
                case 0:
                    return messages.getString("order.list.count.label");
                case 1:
                    return messages.getString("order.list.description.label");
                default:
                    return "";
                }
            }
            return "";
        }
        catch (MissingResourceException e)
        {
            // A missing bundle key gives an empty header instead of an error.
            return "";
        }
    }

    @Override
    public Class getColumnClass(final int columnIndex)
    {
        // The column class tells JTable which renderer and editor to use. Columns not listed here
        // are treated as String.
        if (variant == 4)
        {
            if (columnIndex == 0)
            {
                return Icon.class;
            }
            if (columnIndex == 1)
            {
                return Integer.class;
            }
            if (columnIndex == 3)
            {
                return Float.class;
            }
        }
        else if (variant == 2 && columnIndex == 0)
        {
            return Integer.class;
        }

        return String.class;

    }

    @Override
    public int getColumnCount()
    {
        // Column indices run from 0 to variant - 1, so case 4 in getValueAt is reached only by
        // direct calls.
        return variant;
    }

    /**
     * Row access is synchronized on the model, but getRows returns the live list, not a copy.
     */
    @Override
    public synchronized int getRowCount()
    {
        return rows.size();
    }

    public synchronized ArrayList getRows()
    {
        return rows;
    }

    @Override
    public Object getValueAt(final int rowIndex,
                             final int columnIndex)
    {
        try
        {
            SortableEntry entry = (SortableEntry)rows.get(rowIndex);
            if (variant == 4)
            {
                switch (columnIndex)
                {
                case 0:
                    // The placeholder icon marks entries that are not flagged; flagged entries
                    // show no icon.
                    return !entry.flagged ? placeholderIcon : null;
                case 1:
                    return entry.getLevel();
                case 2:
                    return entry.getDisplayName(Locale.getDefault(),
                                            true);
                case 3:
                    return System180.formatPrice(entry.netValue);
                case 4:
                    return entry.getName();
                default:
                    return "";
                }
            }
            if (variant == 2)
            {
                switch (columnIndex)
                {
                case 0:
                    return entry.getLevel();
                case 1:
                    return entry.getDisplayName(Locale.getDefault(),
                                            true);
                default:
                    return "";
                }
            }
            return "";
        }
        catch (Exception e)
        {
            // Any failure here is printed and shown as an empty cell, for example a bad row index
            // or a row that is not a SortableEntry.
            e.printStackTrace();
            return "";
        }

    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
        // Either every cell is editable or none is; the column does not matter.
        return editable;

    }

    /**
     * Adds a copy of the specified SortableEntry object to the end of the array list of the TableModel.
     *
     * @param item The SortableEntry object to be added
     */
    public void addItem(final SortableEntry item)
    {

            // A new entry is stored, so later changes to the caller's fields do not alter the row,
            // but part is shared. No table event is fired, so call refresh afterwards.
            rows.add(new SortableEntry(
                        item.part,
                        item.getLevel(),
                        item.quantity,
                        item.netValue,
                        item.flagged,
                    item.note));

    }

    public void refresh()
    {
        // notify table view that table has been updated
        fireTableDataChanged();
    }

    /**
     * Clears all rows and notifies listeners in one step, unlike addItem.
     */
    public void clearRows()
    {
        // remember the number of currently displayed rows
        int lastlen = rows.size();
        // clear the internal list of rows
        rows.clear();
        // notify table view about the (current) range of rows which have been removed
        if (lastlen > 0) fireTableRowsDeleted(0, lastlen - 1);
    }

}
