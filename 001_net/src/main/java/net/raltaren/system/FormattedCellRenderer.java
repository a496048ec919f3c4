/*
 * Table cell renderer that shows each value through a supplied Format, leaving the cell empty for
 * null or empty-string values.
 */
package net.raltaren.system;

import java.text.Format;

import javax.swing.table.DefaultTableCellRenderer;

class FormattedCellRenderer extends DefaultTableCellRenderer {
      private Format format;

      public FormattedCellRenderer(Format format) {
          if (format == null) {
              throw new NullPointerException();
          }
          this.format = format;
      }

      @Override public void setValue(Object value) {
          // Null and "" are shown blank instead of being passed to the format; with a percent
          // format, 0.25 shows as 25%.
          setText((value == null) | (value instanceof String && value.equals(""))
                  ? "" : format.format(value));
      }

    public void setFormat(Format f) {
        format= f;
    }
  }
