package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ApplyCancelListener implements ActionListener
{
	// Hides the dialog and restores the panel's saved value and check state

	final ApplyDialog owner;

	ApplyCancelListener(ApplyDialog owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e)
	{
		// confirmed keeps the false set by showDialog, so the caller sees a cancel.
		owner.setVisible(false);
		owner.panel.setValue(owner.savedValue);
		owner.panel.getCheckBox().setSelected(owner.savedChecked);
	}
}
