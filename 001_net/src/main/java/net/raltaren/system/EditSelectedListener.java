/*
 * Opens the editor on the contact table's selected row, taking the record from column 1 of
 * orderTableModel; nothing happens when no row is selected.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditSelectedListener implements ActionListener
{
	final System180 owner;
	
	EditSelectedListener(System180 owner)
	{
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if (owner.contactTable.getSelectedRowCount() != 0)
		{
			owner.selectedRow = owner.contactTable.getSelectedRow();
			owner.currentOrder = (OrderRecord) owner.orderTableModel.getValueAt(owner.selectedRow, 1);
			owner.openEditor(null, 8);				
		}
	}
}
