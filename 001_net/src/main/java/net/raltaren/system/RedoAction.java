/*
 * Text action with an accelerator that steps the owner's undo manager forward one edit, then
 * refreshes undo state, view and changed flag.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * Redoes the last undone edit and refreshes the view.
 */

class RedoAction extends AbstractAction {
      final System180 owner;

	
		public RedoAction(System180 system180, String text, KeyStroke stroke) {
                    super(text);
                    this.owner = system180;
                    putValue(ACCELERATOR_KEY, stroke);
                }
                @Override public void actionPerformed(ActionEvent event) {
                    this.owner.undoManager.redo();
					// Undo state is refreshed right after the redo, then the view is updated with
					// code 8 and the document is marked as changed.
					this.owner.updateUndoState();
                    Appearances.updateView(8); // update display
					Appearances.setChanged(true);
                }
            }
