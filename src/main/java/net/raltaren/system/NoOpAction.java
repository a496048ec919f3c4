/*
 * Action that only carries a name and accelerator for a menu or key binding; performing it does
 * nothing, and the key is stored even when null.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

class NoOpAction extends AbstractAction {
	final System180 frame;
	
	public NoOpAction(System180 frame, String name, KeyStroke key) {
		super(name);
		this.frame = frame;
		putValue(ACCELERATOR_KEY, key);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
	}
	
}
