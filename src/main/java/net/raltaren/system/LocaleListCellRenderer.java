/*
 * List renderer that shows Locale entries by their country's display name in the default locale,
 * and any other entry by its toString.
 */
package net.raltaren.system;

import java.awt.Component;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class LocaleListCellRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object>{
      final System180 owner;

      LocaleListCellRenderer(System180 system180) {
          super();
          this.owner = system180;
      }

        @Override public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass call sets selection colors, font and focus border first; only the
            // text is replaced afterwards.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof Locale) {
                Locale loc = (Locale)value;
                // A locale without a country yields an empty display name, so its cell shows
                // blank.
                setText(loc.getDisplayCountry());
            } else {
                setText(value.toString());
            }
            return this;
        }
    }
