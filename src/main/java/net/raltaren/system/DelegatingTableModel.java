package net.raltaren.system;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**Table model with an exchangeable delegation model; all calls are passed on to the source model and its change events are forwarded.
 */
public class DelegatingTableModel extends AbstractTableModel implements TableModelListener {
	/**Data model that is used as the source (source for managed data).
	 */
	protected TableModel model;
	/**Always returns the currently used model.
	 * @return Object which contains the data of this model
	 */
	public TableModel getModel() {
		return model;
	}
	/**Defines a new source model for the data, listens to its changes and tells the views that rows and columns may differ.
	 */
	public void setModel(TableModel newModel) {
		model=newModel;
		model.addTableModelListener(this);
		fireTableStructureChanged();
	}
	public Object getValueAt(int aRow, int aColumn) {
		return model.getValueAt(aRow,aColumn);
	}
	public void setValueAt(Object aValue, int aRow, int aColumn) {
		model.setValueAt(aValue,aRow,aColumn);
	}
	public int getRowCount() {
		return (model==null)?0:model.getRowCount();
	}
	public int getColumnCount() {
		return (model==null)?0:model.getColumnCount();
	}
	public String getColumnName(int aColumn) {
		return model.getColumnName(aColumn);
	}
	public Class getColumnClass(int aColumn) {
		return model.getColumnClass(aColumn);
	}
	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(row,column);
	}
	public void tableChanged(TableModelEvent e) {
		fireTableChanged(e);
	}
}
