/*
 * Wraps another TableModel and forwards each cell, column and editing query to it. It also
 * re-fires that model's change events to its own listeners, so a table bound to this wrapper can
 * switch data sources without being rebound.
 */
package net.raltaren.system;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class DelegatingTableModel extends AbstractTableModel
	implements TableModelListener {
        
	protected TableModel model;
        
	public TableModel getModel() {
		return model;
	}
        
	/**
	 * Detaches from the previous model before attaching to the new one, so events from the old
	 * model stop reaching this wrapper. It then fires a structure change so views rebuild their
	 * columns.
	 */
	public void setModel(TableModel model) {
		if (this.model != null) this.model.removeTableModelListener(this);
		this.model= model;
		model.addTableModelListener(this);
		fireTableStructureChanged();
	}
        
	public Object getValueAt(int row, int col) {
		return model.getValueAt(row, col);
	}
        
	public void setValueAt(Object aValue, int row, int col) {
		model.setValueAt(aValue, row, col);
	}
        
	/**
	 * Only the row and column counts tolerate a missing model, where they report zero; the other
	 * methods need setModel to have been called first.
	 */
	public int getRowCount() {
		return (model == null) ? 0 : model.getRowCount();
	}
        
	public int getColumnCount() {
		return (model == null) ? 0 : model.getColumnCount();
	}
        
	public String getColumnName(int c) {
		return model.getColumnName(c);
	}
        
	public Class getColumnClass(int c) {
		return model.getColumnClass(c);
	}
        
	public boolean isCellEditable(int row, int col) {
		return model.isCellEditable(row, col);
	}
        
	public void tableChanged(TableModelEvent e) {
		fireTableChanged(e);
	}
}
