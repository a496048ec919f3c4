/*
 * Hides the shared static orders dialog when fired; nothing else changes.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HideListener implements ActionListener
{
	final System180 owner;
	
	HideListener(System180 owner)
	{
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		System180.ordersDialog.setVisible(false);
	}
}
