/*
 * An action bound to a key that clears the owner's undo history, resets its form and the shared
 * order panel, and then refreshes the view.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * A reset action that discards the undo history and resets the form.
 *
 */
class ResetAction extends AbstractAction
{

    final System180 owner;

    public ResetAction(final System180 owner,
                       final String name,
                       final KeyStroke accelerator)
    {
        super(name);
        this.owner = owner;
        putValue(ACCELERATOR_KEY, accelerator);
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        owner.undoManager.discardAllEdits();
        owner.resetForm();
        // The order panel is a static field of System180, so it is reset through the class rather
        // than through owner.
        System180.orderPanel.reset();
        owner.refreshView();
    }
}
