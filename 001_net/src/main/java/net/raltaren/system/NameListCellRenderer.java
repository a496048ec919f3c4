/*
 * List cell renderer that keeps the default selection and focus styling, then replaces only the
 * text: a PersonRecord shows as full name plus note in parentheses, any other value uses toString.
 */
package net.raltaren.system;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class NameListCellRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object> {

    final System180 owner;

    NameListCellRenderer(System180 owner) {
        super();
        this.owner = owner;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The super call sets colors, border and default text first, so the setText below
        // overrides only the label.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // A null value keeps the text the default renderer produced.
        if(value != null) {
            if(value instanceof PersonRecord) setText(formatItem((PersonRecord)value));
            else setText(value.toString());
        }
        return this;
    }

    public String formatItem(PersonRecord person) {
        // For example, full name "A B" with note "x" renders as "A B (x)".
        return person.getFullName() + " (" + person.getNote() + ")";
    }
}
