/*
 * An action that opens the printer job's page dialog on the owner's current page format and stores
 * the result back on the owner.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * A pageSetup action that shows the page setup dialog.
 *
 */
public class PageSetupAction extends AbstractAction
{

    final System180 owner;

    public PageSetupAction(final System180 owner,
                        final String name, final Icon icon,
                        final KeyStroke accelerator)
    {
        super(name, icon);
        this.owner = owner;
        if (accelerator != null)
        {
            putValue(ACCELERATOR_KEY, accelerator);
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // pageDialog returns the original format when the user cancels, so cancelling keeps the
        // previous setup. PrintAction uses this field for its page.
        owner.pageFormat = owner.printerJob.pageDialog(owner.pageFormat);
    }

}
