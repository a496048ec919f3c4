package net.raltaren.system;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;

public class UndoListener
    implements UndoableEditListener
{

    public UndoListener(System180 System180)
    {
    	owner=System180;
    }

    public void undoableEditHappened(UndoableEditEvent event)
    {
        // Every edit goes to the shared undo manager, then the undo controls are refreshed.
        UndoableEdit undoableedit = event.getEdit();
        owner.undoManager.addEdit(undoableedit);
        owner.updateUndoState();
    }

	 final System180 owner;
}
