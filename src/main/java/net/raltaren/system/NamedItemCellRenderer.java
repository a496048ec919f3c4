/*
 * A list cell renderer that keeps the default label look, including the selection colours. For
 * Customer2 items it replaces the text with the full name followed by the username in brackets.
 */
package net.raltaren.system;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A simple cell renderer to ensure a customized formatting of a named code item.
 */
class NamedItemCellRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object>
{

    final System180 owner;

    NamedItemCellRenderer(final System180 owner)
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
        // The superclass call first sets the colours, font and a text taken from the value. The
        // setText calls below only replace that text.
        super.getListCellRendererComponent(list, value, index, isSelected,
                                          cellHasFocus);
        // For a null value the empty text set by the superclass is kept.
        if (value != null)
        {
            if (value instanceof Customer2)
            {
                setText(formatItem((Customer2)value));
            }
            else
            {
                setText(value.toString());
            }
        }
        return this;
    }

    public String formatItem(Customer2 item)
    {

        // Example: full name "Test User" and username "tuser" give "Test User (tuser)".
        return item.getFullName() + " (" + item.getUsername() + ")";

    }

}
