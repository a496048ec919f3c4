/*
 * Receives undoable edits, records each one in the owner's undo manager and then refreshes the
 * owner's undo state so it reflects the new edit.
 */
package net.raltaren.system;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;

class UndoListener implements UndoableEditListener {
      final System180 owner;

		UndoListener(System180 system180) {
                    super();
                    this.owner = system180;
                }
                public void undoableEditHappened(UndoableEditEvent event) {
                    final UndoableEdit edit = event.getEdit();
                    this.owner.undoManager.addEdit(edit);
                    this.owner.updateUndoState();
                }
            }
