/*
 * Loads the order whose file name is in column 0 of the selected order-table row from the data
 * directory's Orders folder, then hides the orders dialog.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

class ReadOrderListener implements ActionListener
{
	final System180 owner;
	
	ReadOrderListener(System180 owner)
	{
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if (owner.orderTable.getSelectedColumnCount() != 0 && owner.orderTable.getSelectedRow() != -1)
		{
			owner.readFile(System180.dataDirectory.getPath() + File.separator + "Orders" + File.separator +
					   owner.orderListModel.getValueAt(owner.orderTable.getSelectedRow(), 0).toString());
			System180.ordersDialog.setVisible(false);	
		}
	}
}
