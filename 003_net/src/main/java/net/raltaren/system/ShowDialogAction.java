/*
 * An action with a name and icon, and an optional key binding, that asks the owner to show the
 * dialog panel and title held in static fields of System180.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * An action that shows the application's dialog.
 *
 */
public class ShowDialogAction extends AbstractAction
{

    final System180 owner;

    public ShowDialogAction(final System180 owner,
                        final String name, final Icon icon,
                        final KeyStroke accelerator)
    {
        super(name, icon);
        this.owner = owner;
        // A null accelerator leaves the action without a key binding.
        if (accelerator != null)
        {
            putValue(ACCELERATOR_KEY, accelerator);
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // The panel and title are read on each call, so changes made to them between calls are
        // used.
        owner.showDialog(System180.dialogPanel, System180.dialogTitle);
    }

}
