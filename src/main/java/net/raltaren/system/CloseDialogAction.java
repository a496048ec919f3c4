/*
 * Closes open dialogs: it hides the frame's info dialog when one exists, then calls closeDialogs.
 * The accelerator is stored only for a non-null key stroke.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

class CloseDialogAction extends AbstractAction {
	final System180 frame;
	
	public CloseDialogAction(System180 frame, String name, Icon icon, KeyStroke key) {
		super(name, icon);
		this.frame = frame;
		if (key != null) {
			putValue(ACCELERATOR_KEY, key);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (frame.infoDialog != null) frame.infoDialog.setVisible(false);
		frame.closeDialogs(); 
	}
	
}
