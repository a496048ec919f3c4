package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class UndoAction extends AbstractAction
{

    public UndoAction(System180 system180, String name, KeyStroke keystroke)
    {
        super(name);
        owner = system180;
        putValue(ACCELERATOR_KEY, keystroke);
    }

    public void actionPerformed(ActionEvent event)
    {
        // After undo, the undo controls, the bounds and totals of the Info panel are refreshed,
        // the view is redrawn with 8, and the document is marked dirty.
        owner.undoManager.undo();
        owner.updateUndoState();
        AppearanceFactory.refresh(true);
        AppearanceFactory.applyModeFlags(8);
        AppearanceFactory.dirty = true;
    }

    final System180 owner;
}
