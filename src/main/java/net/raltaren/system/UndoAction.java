package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class UndoAction extends AbstractAction
{

    public UndoAction(System180 System180, String s, KeyStroke keystroke)
    {
        super(s);
        owner = System180;
        putValue("AcceleratorKey", keystroke);
    }

    public void actionPerformed(ActionEvent actionevent)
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
