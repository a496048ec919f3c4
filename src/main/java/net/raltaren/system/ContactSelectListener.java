package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ContactSelectListener implements ActionListener
{
	final System180 owner;
	
	ContactSelectListener(System180 owner)
	{
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e) 
	{
		final int idx = System180.contactCombo.getSelectedIndex();
		// A combo index of -1 means nothing is selected, so the current contact is left as it was.
		if (idx != -1) owner.currentConsignee = (Customer) owner.consigneeModel.getValueAt(idx, 1);
	}
}
