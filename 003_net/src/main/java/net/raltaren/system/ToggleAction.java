/*
 * Flips the owner's expanded state each time the action fires. It passes 1 to expand and 0 to
 * collapse.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * A toggle action used to maintain an application state.
 *
 */
class ToggleAction extends AbstractAction
{

    final System180 owner;

    public ToggleAction(final System180 owner,
                           final String name,
                           final KeyStroke accelerator)
    {
        super(name);
        this.owner = owner;
        if (accelerator != null)
            putValue(ACCELERATOR_KEY, accelerator);
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // The action keeps no state of its own. It stays in step only while owner.expanded
        // reflects the last setExpanded call.
        if (!owner.expanded)
        {
            owner.setExpanded(1);
        }
        else
        {
            owner.setExpanded(0);
        }
    }

}
