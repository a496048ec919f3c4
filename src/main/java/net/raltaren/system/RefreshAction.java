/*
 * Swing action that only forwards each trigger to the owning System180's reloadAll, so one reload
 * step can sit behind a menu item, a button or a keystroke.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

class RefreshAction extends AbstractAction
{

    public RefreshAction(System180 owner, String name, KeyStroke keystroke)
    {
        super(name);
        this.owner=owner;
        if(keystroke != null)
            putValue(ACCELERATOR_KEY, keystroke);
    }

    /**
     * Reloads everything with true. A null keystroke leaves no accelerator.
     */
    public void actionPerformed(ActionEvent actionevent1)
    {
        owner.reloadAll(true);
    }

	final System180 owner;
}
