/*
 * An action with a name, an icon and an optional key binding that saves the owner's document
 * through saveDocument.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * A save action used to save the document.
 *
 */
public class SaveAction extends AbstractAction
{

    final System180 owner;

    public SaveAction(final System180 owner,
                      final String name,
                      final Icon icon,
                      final KeyStroke accelerator)
    {
        super(name, icon);
        this.owner = owner;
        // A null accelerator leaves the action without a key binding, while its name and icon are
        // kept.
        if (accelerator != null)
        {
            putValue(ACCELERATOR_KEY, accelerator);
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        owner.saveDocument();
    }

}
