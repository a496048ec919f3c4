/*
 * Deletes the contact selected in the contact table after a yes/no confirmation, then clears the
 * owner's selector.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class DeleteTableContactListener implements ActionListener
{
	final System180 owner;
	
	DeleteTableContactListener(System180 owner)
	{
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if (owner.contactTable.getSelectedColumnCount() == 1) 
		{   	    			    			
			String msg = System180.messages.getString("deleteContactDialog.msg");
			int idx = msg.indexOf("*");
			if (idx != -1)
			{
				// The name in column 0 of orderTableModel is looked up only when the message has a
				// "*" to replace.
				final Object nameObj = owner.orderTableModel.getValueAt(owner.contactTable.getSelectedRow(), 0);
				msg = msg.substring(0, idx) + nameObj.toString() + msg.substring(idx + 1);
			}

			if (JOptionPane.showConfirmDialog(owner, msg, "",  JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{    				
    			// The table's selected row indexes orderTableModel directly, so the table must
    			// list that model's rows in the same order.
    			owner.contactRepository.delete(owner.orderTableModel.getRecordAt(owner.contactTable.getSelectedRow()));
				owner.selector.select(null);
			}
		}
	}
}
