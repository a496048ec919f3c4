package net.raltaren.system;

import java.util.Date;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * Sorting view over another model. viewToModel maps each view row to a model row, and its length
 * must equal the model row count.
 */
public class SortedTableModel extends DelegatingTableModel
{

    public SortedTableModel()
    {
        sortColumns = new Vector();
        ascending = true;
        // The mapping stays empty until a model is set.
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
        resetIndexes();
    }

    /**
     * Compares column k of model rows i and j. Null sorts first and two nulls are equal. Numbers
     * compare as doubles, dates by milliseconds, false before true, everything else by text.
     */
    public int compareValues(int i, int j, int k)
    {
        TableModel tablemodel = model;
        Class class1 = tablemodel.getColumnClass(k);
        Object obj = tablemodel.getValueAt(i, k);
        Object obj1 = tablemodel.getValueAt(j, k);
        if(obj == null && obj1 == null)
            return 0;
        if(obj == null)
            return -1;
        if(obj1 == null)
            return 1;
        if(class1.getSuperclass() == java.lang.Number.class)
        {
            double d = ((Number)tablemodel.getValueAt(i, k)).doubleValue();
            double d1 = ((Number)tablemodel.getValueAt(j, k)).doubleValue();
            if(d < d1)
                return -1;
            return d > d1 ? 1 : 0;
        }
        if(class1 == java.util.Date.class)
        {
            long l = ((Date)tablemodel.getValueAt(i, k)).getTime();
            long l1 = ((Date)tablemodel.getValueAt(j, k)).getTime();
            if(l < l1)
                return -1;
            return l <= l1 ? 0 : 1;
        }
        if(class1 == java.lang.String.class)
        {
            int i1 = ((String)tablemodel.getValueAt(i, k)).compareTo((String)tablemodel.getValueAt(j, k));
            if(i1 < 0)
                return -1;
            return i1 <= 0 ? 0 : 1;
        }
        if(class1 == java.lang.Boolean.class)
        {
            boolean flag = ((Boolean)tablemodel.getValueAt(i, k)).booleanValue();
            boolean flag1 = ((Boolean)tablemodel.getValueAt(j, k)).booleanValue();
            if(flag == flag1)
                return 0;
            return flag ? 1 : -1;
        } else
        {
            int j1 = tablemodel.getValueAt(i, k).toString().compareTo(tablemodel.getValueAt(j, k).toString());
            if(j1 < 0)
                return -1;
            return j1 <= 0 ? 0 : 1;
        }
    }

    /**
     * Sort columns are tried in order and the first nonzero result wins, negated when descending.
     */
    public int compareRows(int i, int j)
    {
        compareCount++;
        for(int k = 0; k < sortColumns.size(); k++)
        {
            int l = compareValues(i, j, ((Integer)sortColumns.elementAt(k)).intValue());
            if(l != 0)
                return ascending ? l : -l;
        }

        return 0;
    }

    public void resetIndexes()
    {
        int i = model.getRowCount();
        viewToModel = new int[i];
        for(int j = 0; j < i; j++)
            viewToModel[j] = j;

    }

    /**
     * Any model change resets the mapping to identity order, which drops the current sort.
     */
    public void tableChanged(TableModelEvent tablemodelevent)
    {
        resetIndexes();
        super.tableChanged(tablemodelevent);
    }

    public void checkModelSync()
    {
        if(viewToModel.length != model.getRowCount())
            System.err.println("Sorter not informed of a change in model.");
    }

    public void sort(Object obj)
    {
        checkModelSync();
        compareCount = 0;
        // Sorts from a copy back into viewToModel. Equal rows keep their previous order.
        mergeSort((int[])viewToModel.clone(), viewToModel, 0, viewToModel.length);
    }

    /**
     * Swaps only on a result of exactly -1, which is what compareValues returns for less-than.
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
     * Sorts ai over [i, j) into ai1, swapping the buffer roles at each recursion level.
     */
    public void mergeSort(int ai[], int ai1[], int i, int j)
    {
        if(j - i < 2)
            return;
        int k = (i + j) / 2;
        mergeSort(ai1, ai, i, k);
        mergeSort(ai1, ai, k, j);
        int l = i;
        int i1 = k;
        // For four or more rows whose halves are already in order, the range is copied straight
        // over.
        if(j - i >= 4 && compareRows(ai[k - 1], ai[k]) <= 0)
        {
            for(int k1 = i; k1 < j; k1++)
                ai1[k1] = ai[k1];

            return;
        }
        for(int j1 = i; j1 < j; j1++)
            if(i1 >= j || l < k && compareRows(ai[l], ai[i1]) <= 0)
                ai1[j1] = ai[l++];
            else
                ai1[j1] = ai[i1++];

    }

    public void swapRows(int i, int j)
    {
        int k = viewToModel[i];
        viewToModel[i] = viewToModel[j];
        viewToModel[j] = k;
    }

    public int modelIndex(int i)
    {
        checkModelSync();
        return viewToModel[i];
    }

    public Object getValueAt(int i, int j)
    {
        checkModelSync();
        return model.getValueAt(viewToModel[i], j);
    }

    public void setValueAt(Object obj, int i, int j)
    {
        checkModelSync();
        model.setValueAt(obj, viewToModel[i], j);
    }

    public void sortByColumn(int i)
    {
        setSortColumn(i, true);
    }

    /**
     * Replaces any previous sort columns, then sorts. It calls super.tableChanged because this
     * class's tableChanged would reset the mapping and undo the sort.
     */
    public void setSortColumn(int i, boolean flag)
    {
        ascending = flag;
        sortColumns.removeAllElements();
        sortColumns.addElement(Integer.valueOf(i));
        sort(this);
        super.tableChanged(new TableModelEvent(this));
    }

    /**
     * Turns off column selection and adds a listener that sorts this model on header clicks.
     */
    public void installHeaderListener(JTable jtable)
    {
        SortedTableModel sortedtablemodel = this;
        JTable jtable1 = jtable;
        jtable1.setColumnSelectionAllowed(false);
        HeaderClickListener headerlistener = new HeaderClickListener(this, jtable1, sortedtablemodel);
        jtable1.getTableHeader().addMouseListener(headerlistener);
    }

    int viewToModel[];
    Vector sortColumns;
    boolean ascending;
    int compareCount;
}
