/*
 * Named action with an accelerator and an empty actionPerformed, so its menu entry or key stroke
 * does nothing; the key is stored even if null.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

class PlaceholderAction extends AbstractAction {
	
	final System180 frame;
	
	public PlaceholderAction(System180 frame, String name, KeyStroke key) {
		super(name);
		this.frame = frame;
		putValue(ACCELERATOR_KEY, key);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
        
    }

	
}
