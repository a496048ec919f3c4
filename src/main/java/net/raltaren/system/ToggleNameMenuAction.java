/*
 * Action that flips HudCanvas.showTip and relabels the shared name menu item so it offers the
 * opposite step: hide while shown, show while hidden.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

class ToggleNameMenuAction extends AbstractAction
{
	final System180 owner;
	
    public ToggleNameMenuAction(System180 owner, String text, KeyStroke accelerator)
    {
    	super(text);
    	this.owner = owner;
    } 

    public void actionPerformed(ActionEvent ev)
    { 
    	if (!HudCanvas.showTip)
    	{
    		HudCanvas.showTip = true;
        	System180.nameMenuItem.setText(System180.messages.getString("hideNameMenuItem"));
    	}
    	else
    	{
    		HudCanvas.showTip = false;
        	System180.nameMenuItem.setText(System180.messages.getString("showNameMenuItem"));
    	}
    }
}
