/*
 * Starts a new contact: clears the row selection with -1, gives the owner a fresh OrderRecord and
 * opens the editor.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NewContactListener implements ActionListener
{
	final System180 owner;
	
	NewContactListener(System180 owner)
	{
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e) 
	{
		owner.selectedRow = -1;
		owner.currentOrder = new OrderRecord();
		owner.openEditor(null, 8);				
	}
}
