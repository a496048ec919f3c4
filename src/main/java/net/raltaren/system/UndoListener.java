/*
 * Adds each undoable edit reported to it to owner.undoManager, then refreshes the owner's undo
 * state so the undo and redo controls match the history.
 */
package net.raltaren.system;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

public class UndoListener
    implements UndoableEditListener
{

    public UndoListener(System180 system180)
    {
    	owner=system180;
    }

    public void undoableEditHappened(UndoableEditEvent event)
    {
        owner.undoManager.addEdit(event.getEdit());
        owner.updateUndoState();
    }

	 final System180 owner;
}
