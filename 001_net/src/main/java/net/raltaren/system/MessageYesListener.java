/*
 * Attached to the Yes button by showAndGetResult: stores result 2 and hides the dialog, so that
 * method returns 2.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MessageYesListener implements ActionListener
{
	// Sets result 2 and hides the dialog

	final MessageDialog owner;

	MessageYesListener(MessageDialog owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e)
	{
		owner.result = 2;
		owner.setVisible(false);
	}
}
