/*
 * List cell renderer that keeps the default styling and shows an ItemRecord2 as its code, a dash
 * and the contact's first name; any other value uses its toString.
 */
package net.raltaren.system;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class ReservationListCellRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object> {

    final System180 owner;

    ReservationListCellRenderer(System180 owner) {
        super();
        this.owner = owner;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // The default renderer runs first, so only the label text is replaced here.
        if(value instanceof ItemRecord2) setText(formatReservation((ItemRecord2)value));
        else setText(value.toString());
        return this;
    }

    public String formatReservation(ItemRecord2 reservation) {
        // For example, code "R12" with first name "X" gives "R12 - X". The contact must be
        // non-null.
        return reservation.getCode() + " - " + reservation.getContact().getFirstName();
    }
}
