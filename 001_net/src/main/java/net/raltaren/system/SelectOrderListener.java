/*
 * Hands the file name in column 0 of the selected order row to the owner's selectOrder, then hides
 * the orders dialog; with no selection nothing happens.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectOrderListener implements ActionListener
{
	final System180 owner;
	
	SelectOrderListener(System180 owner)
	{
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if (owner.orderTable.getSelectedRow() != -1)
		{
			owner.selectOrder(owner.orderListModel
								.getValueAt(owner.orderTable.getSelectedRow(), 0).toString());
			System180.ordersDialog.setVisible(false);	
		}
	}
}
