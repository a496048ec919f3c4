/*
 * Opens the editor on the contact chosen in the combo, loading its record from column 1 of
 * orderTableModel; with no selection (index -1) it does nothing.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditContactListener implements ActionListener
{
	final System180 owner;
	
	EditContactListener(System180 owner)
	{
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		int row = System180.contactCombo.getSelectedIndex();
		if (row < 0)
			return;
		owner.selectedRow = row;
		owner.currentOrder = (OrderRecord) owner.orderTableModel.getValueAt(owner.selectedRow, 1);
		owner.openEditor(null, 8);				
	}
}
