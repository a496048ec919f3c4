/*
 * Swing action, labelled with the given title, that hides the owner's help dialog when triggered
 * and changes nothing else.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CloseDialogAction2 extends AbstractAction 
{
	final System180 owner;
	
	public CloseDialogAction2(System180 owner, final String title)
	{ 
		super(title); 
		this.owner = owner;
	}

   public void actionPerformed(ActionEvent e)
   {
       owner.helpDialog.setVisible(false);
   }
}
