package net.raltaren.system;

import java.awt.event.MouseAdapter;
import java.util.Date;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * SortingTableModel is a thin Decorator that sorts a model.  In order
 * to preserve the decoration semantics, it makes a copy of the model
 * indices each time it's sorted.
 * It doesn't compensate for changes in the model; it catches and
 * rethrows the events to reset the model indices.
 */

public class SortingTableModel extends DelegatingTableModel {
    
    int[] rowMap;
    Vector sortColumns = new Vector();
    boolean ascending = true;
    
    /** Number of row comparisons made by the last sort. */
    int comparisons;
    
    /** Construct an empty instance. */
    public SortingTableModel() {
        super();
        rowMap = new int[0];
    }
    /** Construct an instance that sorts the specified model. */
    public SortingTableModel( TableModel model ) {
        super();
        setModel( model );
    }
    
    @Override
    public void setModel( TableModel model ) {
        super.setModel( model );
        resetIndex();
    }
    
    /** Return 1, -1, or 0 according to values in the column in the given rows. */
    public int compareCells( int row1, int row2, int column) {
        Class type  = model.getColumnClass(column);
        TableModel data = model;
        Object obj1 = data.getValueAt(row1, column );
        Object obj2 = data.getValueAt(row2, column );
        
        if ( obj1 == null && obj2 == null ) {
            return 0;
        }
        if ( obj1 == null ) {
            return -1;
        }
        if ( obj2 == null ) {
            return 1;
        }
        if (type.getSuperclass() == java.lang.Number.class) {
            double n1 = ((Number)data.getValueAt(row1, column)).doubleValue();
            double n2 = ((Number)data.getValueAt(row2, column)).doubleValue();
            
            if (n1 < n2) {
                return -1;
            } else if (n1 > n2) {
                return 1;
            } else {
                return 0;
            }
        } else if (type == java.util.Date.class) {
            long n1 = ((Date)data.getValueAt(row1, column)).getTime();
            long n2 = ((Date)data.getValueAt(row2, column)).getTime();
            
            if (n1 < n2) {
                return -1;
            } else if (n1 > n2) {
                return 1;
            } else {
                return 0;
            }
        } else if (type == String.class) {
            int result = ((String)data.getValueAt(row1, column)).compareTo((String)data.getValueAt(row2, column));
            
            if (result < 0) {
                return -1;
            } else if (result > 0) {
                return 1;
            } else {
                return 0;
            }
        } else if (type == Boolean.class) {
            boolean b1 = ((Boolean)data.getValueAt(row1, column)).booleanValue();
            boolean b2 = ((Boolean)data.getValueAt(row2, column)).booleanValue();
            
            if (b1 == b2) {
                return 0;
            } else if (b1) { // Define false < true
                return 1;
            } else {
                return -1;
            }
        } else {
            Object v1 = data.getValueAt(row1, column);
            String s1 = v1.toString();
            Object v2 = data.getValueAt(row2, column);
            String s2 = v2.toString();
            int result = s1.compareTo(s2);
            
            if (result < 0) {
                return -1;
            } else if (result > 0) {
                return 1;
            } else {
                return 0;
            }
        }
    }
    
    /**
     * Return -1, 0, or 1 according as row<sub>1</sub>
     * is <, ==, or > than row<sub>2</sub>.
     */
    public int compareRows( int row1, int row2 ) {
        comparisons ++;
        for ( int level = 0; level < sortColumns.size(); level++ ) {
            Integer column = (Integer) sortColumns.elementAt(level);
            int result = compareCells(row1, row2, column.intValue() );
            if (result != 0) {
                return ascending ? result : -result;
            }
        }
        return 0;
    }
    
    /** Clear and reset the mapping between rows and model indices. */
    public void resetIndex( ) {
        int modelSize = model.getRowCount();
        rowMap = new int[ modelSize ];
        for (int i = 0 ; i < modelSize ; i++) {
            rowMap[i] = i;
        }
    }
    
    @Override
    public void tableChanged(TableModelEvent e) {
        resetIndex();
        super.tableChanged(e);
    }
    
    // Warn if this proxy gets out of sync with its model.
    public void checkSync() {
        if ( rowMap.length != model.getRowCount() ) {
            System.err.println("Sorter not informed of a change in model.");
        }
    }
    
    /**
     * Sort according to the current sortColumn setting.  This is the meat
     * of this class.
     */
    public void sort( Object sender ) {
        checkSync();
        comparisons = 0;
        mergeSort( ((int[]) rowMap.clone()), rowMap, 0 , rowMap.length );
    }
    
    public void bubbleSort() {
        for (int i = 0; i < getRowCount(); i++) {
            for (int j = i + 1; j < getRowCount(); j++) {
                if (compareRows(rowMap[j], rowMap[i]) == -1) {
                    swapRows(i, j);
                }
            }
        }
    }
    
    /**
     * Merge sort of the index range [start, end), using <code>in</code>
     * as scratch space and leaving the result in <code>out</code>.
     */
    public void mergeSort( int[] in, int[] out, int start, int end ) {
        if (end - start < 2) {
            return;
        }
        
        int mid = (end + start) / 2;
        mergeSort( out, in, start, mid );
        mergeSort( out, in, mid, end );
        
        int ndx1 = start;
        int ndx2 = mid;
        if ( (end - start) >= 4 && compareRows( in[mid - 1], in[mid]) <= 0 ) {
            // already sorted; copy and return 
            for ( int i = start; i < end; i++ ) {
                out[i] = in[i];
            }
            return;
        }
        
        for (int ndx = start; ndx < end; ndx++) {
            if ( ndx2 >= end || ( ndx1 < mid && compareRows( in[ndx1], in[ndx2]) <= 0 ) ) {
                out[ndx] = in[ndx1++];
            } else {
                out[ndx] = in[ndx2++];
            }
        }
    }
    
    public void swapRows( int row1, int row2 ) {
        int saved = rowMap[row1];
        rowMap[row1] = rowMap[row2];
        rowMap[row2] = saved;
    }
    
    /** Return the model row that corresponds to views row <code>row</code>. */
    public int toModelRow( int row ) {
        checkSync();
        return rowMap[row];
    }
    
    @Override
    public Object getValueAt( int row, int column ) {
        checkSync();
        return model.getValueAt( rowMap[row], column );
    }
    
    @Override
    public void setValueAt( Object value, int row, int column ) {
        checkSync();
        model.setValueAt( value, rowMap[row], column );
    }
    
    /** Sort on one column, with the default sorting criteria. */
    public void sortByColumn( int column ) {
        setSortColumn( column, true );
    }
    
    /** Set the sort column and order, sort, and notify listeners. */
    public void setSortColumn( int column, boolean ascending) {
        this.ascending = ascending;
        sortColumns.removeAllElements();
        sortColumns.addElement( new Integer( column ) );
        sort( this );
        super.tableChanged(new TableModelEvent(this)); // notify observers
    }
    
    /** Install a listener on the table header. */
    public void installHeaderListener(final JTable table) {
        final SortingTableModel sorter = this;
        final JTable tableView = table;
        tableView.setColumnSelectionAllowed(false);
        MouseAdapter listMouseListener =  new HeaderClickListener(this, tableView, sorter);
        final JTableHeader th = tableView.getTableHeader();
        th.addMouseListener(listMouseListener);
    }
}
