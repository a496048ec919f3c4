package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * A fastMode action used to maintain an application state.
 *
 */
class FastModeAction extends AbstractAction
{

    private boolean fastMode;
    final System180 owner;

    public FastModeAction(final System180 owner,
                      final String name,
                      final KeyStroke accelerator,
                      final boolean fastMode)
    {
        super(name);
        this.owner = owner;
        if (accelerator != null)
        {
            putValue(ACCELERATOR_KEY, accelerator);
        }

        this.fastMode = fastMode;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // Each call flips the mode; the menu text and the antialiasing of the view (off when fast) are then updated to match. The
        // starting value comes from the constructor.
        fastMode = !fastMode;
        System180.speedMenuItem.setText(
                fastMode ? "Schneller" : "Besser");

        AppearanceFactory.setAntialiasing(!fastMode);
    }

}
