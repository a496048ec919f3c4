/*
 * Deletes the order chosen in the order table after confirmation: the selector is pointed at that
 * record, then the order file and its PDF are removed from the data directory.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JOptionPane;

class DeleteOrderListener implements ActionListener
{
	final System180 owner;
	
	DeleteOrderListener(System180 owner)
	{
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if (owner.orderTable.getSelectedColumnCount() == 1) 
		{
			String msg = System180.messages.getString("contactDialog.deleteOrderDialog.msg");			
			final String innerFilename = owner.orderListModel
											  .getValueAt(owner.orderTable.getSelectedRow(), 0).toString();						    			    			
			// The "*" placeholder in the message is replaced by the file name from column 0.
			int idx = msg.indexOf("*");
			if (idx != -1)
			{
				msg = msg.substring(0, idx) + innerFilename + msg.substring(idx + 1);
			}

			if (JOptionPane.showConfirmDialog(owner, msg, "",  JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{								
				owner.selector.select(owner.orderListModel
													.getRecordAt(owner.orderTable.getSelectedRow()));
				
				// The name is tried as is under Orders, then with ".sy8" appended; a file found
				// neither way is skipped.
				File file = new File(System180.dataDirectory.getPath() + File.separator + "Orders" + File.separator, innerFilename); 
				if (!file.exists()) file = new File(System180.dataDirectory.getPath() + File.separator + "Orders" + File.separator,
													innerFilename + ".sy8");				
				if (file.exists()) file.delete();
				
				// The matching PDF lives at PDF/<name>.pdf and is removed only if present.
				file = new File(System180.dataDirectory.getPath() + File.separator + "PDF" + File.separator, innerFilename + ".pdf");				
				if (file.exists()) file.delete();				
			}
		}
	}
}
