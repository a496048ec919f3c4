/*
 * Backs a three-column Swing table of OrderData rows showing the file name, the size and a
 * localized type label, with headers and labels read from a ResourceBundle. setRows and removeRow
 * change the list and fire a table event so views repaint.
 */
package net.raltaren.system;

import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

class OrderTableModel extends AbstractTableModel
{
	protected static int columnCount = 3;

	private ResourceBundle bundle;
	private ArrayList rows = new ArrayList();

	public OrderTableModel(ResourceBundle bundle)
	{
		this.bundle = bundle;
	}

	public String getColumnName(int column)
	{
		try
		{
			switch (column)
			{
				case 0:
					return bundle.getString("order.orderNumber.label");

				case 1:
					return bundle.getString("order.objName.label");

				case 2:
					return bundle.getString("order.type.label");
			}

			// Unknown columns and missing bundle keys both give an empty header.
			return "";
		}
		catch (MissingResourceException x)
		{
			return "";
		}
	}

	public Class getColumnClass(int column)
	{
		return String.class;
	}

	public int getColumnCount()
	{
		return columnCount;
	}

	public synchronized int getRowCount()
	{
		return rows.size();
	}

	public synchronized Object getValueAt(int row, int column)
	{
		int rowCount = rows.size();

		// A row at or past the end yields null rather than an exception.
		if (rowCount <= row)
			return null;

		OrderData cur = (OrderData) rows.get(row);

		try
		{
			switch (column)
			{
				case 0:
					return cur.getFileName();
				case 1:
					return cur.getSize();
				case 2:
				{
					int i;
					// Types 0 to 2 map to keys such as order.type1.label; any other type shows as
					// empty text.
					switch (i = cur.getType())
					{
						case 0:
						case 1:
						case 2:
							return bundle.getString("order.type" + i + ".label");
					}
					return "";
				}
			}

			return null;
		}
		catch (Exception x)
		{
			// A missing bundle key lands here, and the cell shows null.
			System.out.println(x);
		}

		return null;
	}

	/**
	 * Replaces the rows with the given list of OrderData objects; null clears the current rows.
	 *
	 * @param vr
	 */
	public void setRows(ArrayList vr)
	{
		int rowCount = rows.size();

		{
			// A non-null list is kept by reference, so the table reads the caller's own list from
			// then on.
			if (vr == null)
				rows.clear();
			else
				rows = vr;
		}

		// Emptying a non-empty table reports the exact deleted range; for example, 4 old rows
		// gives rows 0 to 3. Any other change repaints everything.
		if (rows.size() == 0 && rowCount > 0)
		{
			fireTableRowsDeleted(0, rowCount - 1);
		}
		else
		{
			fireTableDataChanged();
		}
	}

	public void removeRow(int row)
	{
		if (row >= rows.size())
		{
			return;
		}

		rows.remove(row);
		refresh();
	}

	public void refresh()
	{
		fireTableDataChanged();
	}
}
