/*
 * Supplies a Swing table of orders with three text columns: number, object name and localized type
 * label. Rows come from a list that setOrders replaces or clears and removeOrder shortens, and
 * each change fires a table event so views repaint.
 */
package net.raltaren.system;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("JavaDoc")
class OrderTableModel extends AbstractTableModel {

	/**
	 * Static, so a change affects every model.
	 */
	protected static int columnCount = 3;
	private java.util.ResourceBundle bundle;
	private ArrayList orders = new ArrayList();

	public OrderTableModel(java.util.ResourceBundle bundle){
		this.bundle = bundle;
	}

	public java.lang.String getColumnName(int columnIndex) {
		try {
			switch (columnIndex) {
				case 0:
					return bundle.getString("order.orderNumber.label");
				case 1:
					return bundle.getString("order.objName.label");
				case 2:
					return bundle.getString("order.type.label");
				default:
					return "";
			}
		} catch (java.util.MissingResourceException mre) {
		}
		return "";
	}

	@SuppressWarnings("unchecked")
	public Class getColumnClass(int columnIndex) {
		return String.class;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public synchronized int getRowCount() {
		return orders.size();
	}

	public synchronized Object getValueAt(int rowIndex, int columnIndex) {
		if (orders.size() <= rowIndex)
			return null;

		Order order = (Order) orders.get(rowIndex);

		try {
			switch (columnIndex) {
				case 0:
					return order.getNumber();
				case 1:
					return order.getObjectName();
				case 2:
					int type = order.getType();
					// Only types 0 to 2 have a label; any other type shows an empty cell.
					if (type == 0 | type == 1 | type == 2) {
						return bundle.getString("order.type" + type + ".label");
					}
					return "";
				default:
					return null;
			}
		} catch (Exception e) {
			// Any failure, such as a missing bundle key, is printed and the cell shows null.
			System.out.println(e);
		}
		return null;
	}

	public void setOrders(ArrayList orders) {
		int oldSize = this.orders.size();
		if (orders == null) {
			this.orders.clear();
		} else {
			// The given list itself is kept, not a copy.
			this.orders = orders;
		}
		// Emptying a table of 3 rows reports rows 0 to 2 as deleted.
		if (this.orders.size() == 0 && oldSize > 0) {
			fireTableRowsDeleted(0, oldSize - 1);
		} else
			fireTableDataChanged();
	}

	public void removeOrder(int rowIndex) {
		if (rowIndex >= orders.size())
			return;
		orders.remove(rowIndex);
		refresh();
	}

	public void refresh() {
		fireTableDataChanged();
	}
}
