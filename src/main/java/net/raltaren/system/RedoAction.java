package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

class RedoAction extends AbstractAction
{

    public RedoAction(System180 system180, String name, KeyStroke keystroke)
    {
        super(name);
        owner=system180;
        putValue(ACCELERATOR_KEY, keystroke);
    }

    public void actionPerformed(ActionEvent event)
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
