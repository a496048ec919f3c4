package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * The Help menu action: shows the help window (System180.helpWindow).
 *
 */
class ShowWindowAction extends AbstractAction
{

    final System180 owner;

    public ShowWindowAction(final System180 owner,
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
        // Does nothing until the help window (System180.helpWindow) has been created.
        if (System180.helpWindow == null)
            return;

        // Mode 1 (the help of the K series) is used when the licence flag word has bit 0x100000, otherwise mode 0.
        System180.helpWindow.setMode((System180.getModKeys() & 0x100000) != 0 ? 1 : 0);

        // Passing null centres the window on the screen before it is shown.
        System180.helpWindow.setLocationRelativeTo(null);
        System180.helpWindow.setVisible(true);
    }
}
