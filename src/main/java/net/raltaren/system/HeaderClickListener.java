/*
 * Mouse listener for a table header that sorts on a single click. It maps the click's x position
 * to a view column, converts that to a model column, and calls sorter.setSortColumn with ascending
 * order unless Shift is held.
 */
package net.raltaren.system;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

class HeaderClickListener extends MouseAdapter
{

    public void mouseClicked(MouseEvent mouseevent)
    {
        TableColumnModel tablecolumnmodel = table.getColumnModel();
        // getColumnIndexAtX returns -1 when x is past the last column. convertColumnIndexToModel
        // passes a negative index through, so the check below ignores such clicks.
        int viewColumn = tablecolumnmodel.getColumnIndexAtX(mouseevent.getX());
        // The conversion is needed because columns may have been dragged into a new order, and the
        // sorter works with model column indexes.
        int modelColumn = table.convertColumnIndexToModel(viewColumn);
        // Double clicks and any other click counts above one are ignored.
        if(mouseevent.getClickCount() != 1 || modelColumn == -1)
            return;
        int modifiers = mouseevent.getModifiersEx();
        // Ascending unless Shift is held
        boolean ascending = (modifiers & InputEvent.SHIFT_DOWN_MASK) == 0;
        sorter.setSortColumn(modelColumn, ascending);
    }

    final JTable table;
    final SortedTableModel sorter;
    final SortedTableModel owner;

     /**
      * SortedTableModel.installHeaderListener passes the same model in both model arguments.
      */
     HeaderClickListener(SortedTableModel sortedtablemodel,JTable jtable,SortedTableModel sortedtablemodel1){
    	    super();
    	    owner=sortedtablemodel;
    	    table=jtable;
    	    sorter=sortedtablemodel1;
    }
}
