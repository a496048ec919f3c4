/*
 * Shows a wrapped TableModel's rows in sorted order through viewToModel, which maps each view row
 * to a model row. getValueAt, setValueAt and modelIndex translate rows through this map.
 * setSortColumn sorts on one column with a stable merge sort and then fires a whole-table change
 * event. tableChanged resets the map to identity, so a sort is lost until the next setSortColumn.
 * installHeaderListener links clicks on a JTable header to setSortColumn.
 */
package net.raltaren.system;

import java.util.Date;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

public class SortedTableModel extends DelegatingTableModel
{

    public SortedTableModel()
    {
        sortColumns = new Vector();
        ascending = true;
        // The no-argument form has no model, so setModel must be called before any row access.
        viewToModel = new int[0];
    }

    public SortedTableModel(TableModel tablemodel)
    {
        sortColumns = new Vector();
        ascending = true;
        setModel(tablemodel);
    }

    @Override
    public void setModel(TableModel tablemodel)
    {
        super.setModel(tablemodel);
        // Rebuilds the identity map for the new model's row count, which drops any previous sort.
        resetIndexes();
    }

    /**
     * Compares the given column of model rows row1 and row2. Null sorts first and two nulls are equal. Numbers
     * compare as doubles, dates by milliseconds, false before true, everything else by text.
     */
    public int compareValues(int row1, int row2, int column)
    {
        TableModel tablemodel = model;
        Class type = tablemodel.getColumnClass(column);
        Object value1 = tablemodel.getValueAt(row1, column);
        Object value2 = tablemodel.getValueAt(row2, column);
        if(value1 == null && value2 == null)
            return 0;
        if(value1 == null)
            return -1;
        if(value2 == null)
            return 1;
        // Only column classes whose direct superclass is Number, such as Integer or Double, take
        // this branch.
        if(type.getSuperclass() == java.lang.Number.class)
        {
            double number1 = ((Number)tablemodel.getValueAt(row1, column)).doubleValue();
            double number2 = ((Number)tablemodel.getValueAt(row2, column)).doubleValue();
            if(number1 < number2)
                return -1;
            return number1 > number2 ? 1 : 0;
        }
        if(type == java.util.Date.class)
        {
            long time1 = ((Date)tablemodel.getValueAt(row1, column)).getTime();
            long time2 = ((Date)tablemodel.getValueAt(row2, column)).getTime();
            if(time1 < time2)
                return -1;
            return time1 <= time2 ? 0 : 1;
        }
        if(type == java.lang.String.class)
        {
            int result = ((String)tablemodel.getValueAt(row1, column)).compareTo((String)tablemodel.getValueAt(row2, column));
            if(result < 0)
                return -1;
            return result <= 0 ? 0 : 1;
        }
        if(type == java.lang.Boolean.class)
        {
            boolean b1 = ((Boolean)tablemodel.getValueAt(row1, column)).booleanValue();
            boolean b2 = ((Boolean)tablemodel.getValueAt(row2, column)).booleanValue();
            if(b1 == b2)
                return 0;
            return b1 ? 1 : -1;
        } else
        {
            // Other types compare by text, so 10 sorts before 9 because '1' comes before '9'.
            int result = tablemodel.getValueAt(row1, column).toString().compareTo(tablemodel.getValueAt(row2, column).toString());
            if(result < 0)
                return -1;
            return result <= 0 ? 0 : 1;
        }
    }

    /**
     * Goes through sortColumns in order and lets the first non-zero result decide. compareValues
     * returns only -1, 0 or 1, so negating it for descending order is exact. compareCount counts
     * the calls and is reset by sort.
     */
    public int compareRows(int row1, int row2)
    {
        compareCount++;
        for(int k = 0; k < sortColumns.size(); k++)
        {
            int result = compareValues(row1, row2, ((Integer)sortColumns.elementAt(k)).intValue());
            if(result != 0)
                return ascending ? result : -result;
        }

        return 0;
    }

    public void resetIndexes()
    {
        int rowCount = model.getRowCount();
        viewToModel = new int[rowCount];
        for(int j = 0; j < rowCount; j++)
            viewToModel[j] = j;

    }

    public void tableChanged(TableModelEvent tablemodelevent)
    {
        resetIndexes();
        super.tableChanged(tablemodelevent);
    }

    public void checkModelSync()
    {
        // A mismatch is only reported, not repaired, and the stale map is still used.
        if(viewToModel.length != model.getRowCount())
            System.err.println("Sorter not informed of a change in model.");
    }

    public void sort(Object obj)
    {
        checkModelSync();
        compareCount = 0;
        // A copy of the current map is the source, and the sorted order is written into
        // viewToModel itself.
        mergeSort(viewToModel.clone(), viewToModel, 0, viewToModel.length);
    }

    /**
     * Compares every later view row with row i and swaps when the later one is strictly smaller.
     * It needs O(n²) comparisons and, unlike mergeSort, does not keep equal rows in their previous
     * order.
     */
    public void sortRows()
    {
        for(int i = 0; i < getRowCount(); i++)
        {
            for(int j = i + 1; j < getRowCount(); j++)
                if(compareRows(viewToModel[j], viewToModel[i]) == -1)
                    swapRows(i, j);

        }

    }

    /**
     * Sorts from over [low, high) into to, swapping the buffer roles at each recursion level.
     */
    public void mergeSort(int from[], int to[], int low, int high)
    {
        if(high - low < 2)
            return;
        int middle = (low + high) / 2;
        // Each call sorts into its to argument, so the swapped arguments leave both halves sorted
        // in this level's from. Both arrays must start with the same contents.
        mergeSort(to, from, low, middle);
        mergeSort(to, from, middle, high);
        int left = low;
        int right = middle;
        // When the range has at least four entries and the left half's last row is not after the
        // right half's first, the halves are already in order and are copied unchanged.
        if(high - low >= 4 && compareRows(from[middle - 1], from[middle]) <= 0)
        {
            for(int i = low; i < high; i++)
                to[i] = from[i];

            return;
        }
        for(int i = low; i < high; i++)
            if(right >= high || left < middle && compareRows(from[left], from[right]) <= 0)
                to[i] = from[left++];
            else
                to[i] = from[right++];

    }

    public void swapRows(int i, int j)
    {
        int tmp = viewToModel[i];
        viewToModel[i] = viewToModel[j];
        viewToModel[j] = tmp;
    }

    public int modelIndex(int row)
    {
        checkModelSync();
        return viewToModel[row];
    }

    public Object getValueAt(int row, int column)
    {
        checkModelSync();
        return model.getValueAt(viewToModel[row], column);
    }

    public void setValueAt(Object value, int row, int column)
    {
        checkModelSync();
        model.setValueAt(value, viewToModel[row], column);
    }

    public void sortByColumn(int column)
    {
        setSortColumn(column, true);
    }

    public void setSortColumn(int column, boolean isAscending)
    {
        ascending = isAscending;
        sortColumns.removeAllElements();
        sortColumns.addElement(Integer.valueOf(column));
        sort(this);
        // This calls super.tableChanged directly, because this class's own tableChanged would
        // reset the new order to identity.
        super.tableChanged(new TableModelEvent(this));
    }

    public void installHeaderListener(JTable jtable)
    {
        jtable.setColumnSelectionAllowed(false);
        // The same model is passed in both model arguments.
        HeaderClickListener headerlistener = new HeaderClickListener(this, jtable, this);
        jtable.getTableHeader().addMouseListener(headerlistener);
    }

    int viewToModel[];
    Vector sortColumns;
    boolean ascending;
    /**
     * Number of compareRows calls since the last sort.
     */
    int compareCount;
}
