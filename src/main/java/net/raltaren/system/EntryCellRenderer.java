package net.raltaren.system;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A simple cell renderer used to customize formatting of entries in the combo box.
 *
 */
class EntryCellRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object>
{

    final System180 owner;

    EntryCellRenderer(final System180 owner)
    {
        this.owner = owner;
    }

    @Override
    public Component getListCellRendererComponent(final JList list,
                                                  final Object value,
                                                  final int index,
                                                  final boolean isSelected,
                                                  final boolean cellHasFocus)
    {
        super.getListCellRendererComponent(list, value, index, isSelected,
                                          cellHasFocus);

        // instanceof is false for null, so a null value keeps the empty text set by the
        // superclass.
        if (value instanceof ItemRecord2)
        {
            setText(formatEntry((ItemRecord2)value));
        }
        else if (value != null)
        {
            setText(value.toString());
        }
        return this;
    }

    public String formatEntry(ItemRecord2 e)
    {

        // Example: code "K7" with company "Fittings" gives "K7 - Fittings". getBillingAddress
        // must return a non-null address.
        return e.getCode() + " - " + e.getBillingAddress().getCompany();

    }

}
