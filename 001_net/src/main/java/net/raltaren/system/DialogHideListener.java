/*
 * Listener that hides the dialog it was given at construction; the handler reads only that dialog.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class DialogHideListener implements ActionListener
{
	final System180 owner;
	final JDialog dialog;
	
	DialogHideListener(System180 owner, JDialog dialog)
	{
		this.owner = owner;
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		dialog.setVisible(false);
	}
}
