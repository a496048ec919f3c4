/*
 * Listener that hides the one dialog it was built with, so it can be attached to any button of
 * that dialog.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class DialogCloseListener2 implements ActionListener
{
	final JDialog dialog;
	final System180 owner;
	
	DialogCloseListener2(System180 owner, final JDialog dlg)
	{
		this.owner = owner;
		this.dialog = dlg;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		dialog.setVisible(false);
	}
}
