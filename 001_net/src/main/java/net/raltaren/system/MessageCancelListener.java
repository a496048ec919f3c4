/*
 * Attached to the OK button by showAndGetResult: stores result 0, which differs from Yes's 2, and
 * hides the dialog so that call returns.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MessageCancelListener implements ActionListener
{
	// Sets result 0 and hides the dialog

	final MessageDialog owner;

	MessageCancelListener(MessageDialog owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e)
	{
		owner.result = 0;
		owner.setVisible(false);
	}
}
