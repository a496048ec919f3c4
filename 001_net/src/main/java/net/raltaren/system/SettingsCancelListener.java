package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SettingsCancelListener implements ActionListener
{
	// Hides the dialog and restores the panel's saved value

	final SettingsDialog owner;

	SettingsCancelListener(SettingsDialog owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e)
	{
		// confirmed keeps the false set by showDialog, so the caller sees a cancel.
		owner.setVisible(false);
		owner.panel.setValue(owner.savedValue);
	}
}
