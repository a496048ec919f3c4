/*
 * Turns a single click on a table header into a sort of the clicked column. Shift held sorts
 * descending. The screen position is mapped to a view column and then to a model column, so the
 * sort stays right after columns are reordered.
 */
package net.raltaren.system;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

class HeaderClickListener extends MouseAdapter
{
	final JTable table;
	final SortingTableModel sorter;
	final SortingTableModel sorterOwner;
	
	HeaderClickListener(final SortingTableModel sorterOwner,final JTable tableView, final SortingTableModel sorter)
	{
		super();
		this.sorterOwner = sorterOwner;
		this.table = tableView;
		this.sorter = sorter;
	}
	
	@Override
	public void mouseClicked(MouseEvent e)
	{
		TableColumnModel colModel = table.getColumnModel();
		// getColumnIndexAtX returns -1 when the click falls past the last column.
		int columnModelIndex = colModel.getColumnIndexAtX(e.getX());
		// JTable passes a negative view index through unchanged, so the -1 check below also covers
		// clicks past the last column.
		int modelIndex = table.convertColumnIndexToModel(columnModelIndex);
		if (e.getClickCount() == 1 && modelIndex != -1)
		{
			// shift-click sorts descending
			boolean ascending = (e.getModifiers() & InputEvent.SHIFT_MASK) == 0;
			// Replaces any earlier sort keys with this one column, re-sorts, and fires a table
			// change.
			sorter.setSortColumn(modelIndex, ascending);
		}
	}
}
