package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

/**
 * An openURL action that hides the send dialog and opens the given URL.
 *
 */
class OpenUrlAction extends AbstractAction
{

    String url;
    final System180 owner;

    public OpenUrlAction(final System180 owner,
                            final String name, final String url)
    {
        super(name);
        this.owner = owner;
        this.url = url;

    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // The send dialog is hidden even when no URL is set. A failure to open the link is only
        // printed and is not shown to the user.
        owner.sendDialog.setVisible(false);
        if (url != null)
        {
            try
            {
                System180.openLink(url, "", true);
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
        }
    }
}
