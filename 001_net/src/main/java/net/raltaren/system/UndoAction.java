/*
 * Steps the owner's undo manager back one edit, then refreshes the owner's undo state, updates the
 * view and marks the document as changed.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class UndoAction extends AbstractAction {
      final System180 owner;

		public UndoAction(System180 system180, String text, KeyStroke stroke) {
                            super(text);
                            this.owner = system180;
							putValue(ACCELERATOR_KEY, stroke);
                        }
                        @Override public void actionPerformed(ActionEvent event) {
                            this.owner.undoManager.undo();
                            // Undo state is refreshed right after the undo so it matches the
                            // manager's new position before the view is redrawn.
                            this.owner.updateUndoState();
                            Appearances.updateView(8);// update display
							Appearances.setChanged(true);
                        }
                    }
