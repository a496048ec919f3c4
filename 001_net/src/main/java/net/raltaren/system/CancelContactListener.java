/*
 * Cancel handler for the contact edit dialog: it records result code 2 on the owner, then hides
 * the shared static edit dialog.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelContactListener implements ActionListener
{
	final System180 owner;
	
	CancelContactListener(System180 owner)
	{
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		owner.editResult = 2;
		System180.editDialog.setVisible(false);		
	}
}
