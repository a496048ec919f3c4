/*
 * Resets the owner to a fresh, unselected order and reopens the editor; selectedRow -1 marks that
 * no existing row is being edited.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClearContactListener implements ActionListener
{
	final System180 owner;
	
	ClearContactListener(System180 owner)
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
