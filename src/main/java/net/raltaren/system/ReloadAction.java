/*
 * An action with a name, an icon and an optional key binding that reloads the owner's document.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * A load action used to reload the document.
 *
 */
public class ReloadAction extends AbstractAction
{

    final System180 owner;

    public ReloadAction(final System180 owner, final String name, final Icon icon, final KeyStroke accelerator)
    {
        super(name, icon);
        this.owner = owner;
        // Without an accelerator the action has no key binding, but it keeps its name and icon.
        if (accelerator != null)
        {
            putValue(ACCELERATOR_KEY, accelerator);
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        owner.reloadDocument();
    }

}
