/*
 * Asks for confirmation and deletes the contact chosen in the contact combo through the owner's
 * repository, then clears the selector.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class DeleteContactListener implements ActionListener
{
	final System180 owner;
	
	DeleteContactListener(System180 owner)
	{
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if (System180.contactCombo.getItemCount() > 0)
		{			
			System180.contactCombo.getSelectedIndex();    			    			
			String msg = System180.messages.getString("deleteContactDialog.msg");
			// The first "*" in the localized message is replaced by the selected contact's name;
			// without a "*" the text is shown unchanged.
			int idx = msg.indexOf("*");
			if (idx != -1)
			{
				msg = msg.substring(0, idx) + System180.contactCombo.getSelectedItem().toString() + msg.substring(idx + 1);
			}
			
			if (JOptionPane.showConfirmDialog(owner, msg, "",  JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{					
				// The combo index serves as a row index into orderTableModel, so combo and model
				// order must match.
				owner.contactRepository.delete(owner.orderTableModel.getRecordAt(System180.contactCombo.getSelectedIndex()));
				owner.selector.select(null);
			}
		}
	}
}
