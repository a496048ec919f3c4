/*
 * Handles the SettingsDialog confirm button: marks the dialog confirmed, then hides it so the
 * modal showDialog returns.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SettingsOkListener implements ActionListener
{
	// Sets the flag and hides the dialog

	final SettingsDialog owner;

	SettingsOkListener(SettingsDialog owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e)
	{
		owner.confirmed = true;
		owner.setVisible(false);
	}
}
