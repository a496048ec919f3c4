/*
 * An action that hides the owner's settings panel, when one exists, and then restores the main
 * view.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * A hideSettingsPanel action used to hide the application's settings panel.
 *
 */
public class HidePanelAction extends AbstractAction
{

    final System180 owner;

    public HidePanelAction(final System180 owner,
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
        // The null check lets the action run before a settings panel exists, and restoreMainView
        // is still called in that case.
        if (owner.settingsPanel != null)
        {
            owner.settingsPanel.setVisible(false);
        }
        owner.restoreMainView();
    }

}
