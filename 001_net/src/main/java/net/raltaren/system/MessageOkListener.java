/*
 * Attached to the OK button by showMessage: stores result 0 and hides the dialog, ending the modal
 * wait.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MessageOkListener implements ActionListener
{
	// Sets result 0 and hides the dialog

	final MessageDialog owner;

	MessageOkListener(MessageDialog owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e)
	{
		owner.result = 0;
		owner.setVisible(false);
	}
}
