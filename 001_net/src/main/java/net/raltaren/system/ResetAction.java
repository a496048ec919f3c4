/*
 * Clears the editing session. It first discards all undo edits, so no edit refers to the cleared
 * model, then clears the model, resets the shared view and redraws.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

class ResetAction extends AbstractAction {
	
	final System180 frame;
	
	public ResetAction(System180 frame, String name, KeyStroke key) {
		super(name);
		this.frame = frame;
		putValue(ACCELERATOR_KEY, key);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		frame.undoManager.discardAllEdits();
		frame.clearModel();
		System180.view.reset();
		frame.updateView();
	}
	
}
