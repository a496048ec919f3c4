package net.raltaren.system;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

class HeaderClickListener extends MouseAdapter
{

    /**
     * Only single clicks on a real column sort. The view index is converted to the model index, so
     * moved columns still sort correctly.
     */
    public void mouseClicked(MouseEvent mouseevent)
    {
        TableColumnModel tablecolumnmodel = table.getColumnModel();
        int i = tablecolumnmodel.getColumnIndexAtX(mouseevent.getX());
        int j = table.convertColumnIndexToModel(i);
        if(mouseevent.getClickCount() != 1 || j == -1)
            return;
        int k = mouseevent.getModifiersEx();
        // Ascending unless Shift is held
        boolean flag = (k & 0x40) == 0;
        sorter.setSortColumn(j, flag);
    }

    final JTable table;
    final SortedTableModel sorter;
    final SortedTableModel owner;

     /**
      * installHeaderListener passes the same model as both owner and sorter.
      */
     HeaderClickListener(SortedTableModel sortedtablemodel,JTable jtable,SortedTableModel sortedtablemodel1){
    	    super();
    	    owner=sortedtablemodel;
    	    table=jtable;
    	    sorter=sortedtablemodel1;
    }
}
