package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

class RedoAction extends AbstractAction
{

    public RedoAction(System180 item, String s, KeyStroke keystroke)
    {
        super(s);
        owner=item;
        putValue("AcceleratorKey", keystroke);
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        // After redo, the undo controls, the Info totals, the view and the dirty flag are
        // refreshed, the same as in UndoAction.
        owner.undoManager.redo();
        owner.updateUndoState();
        AppearanceFactory.refresh(true);
        AppearanceFactory.applyModeFlags(8);
        AppearanceFactory.dirty = true;
    }

	final System180 owner;
}
