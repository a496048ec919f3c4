package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * A presentation action used to maintain an application state.
 *
 */
public class PresentationAction extends AbstractAction
{

    protected boolean presenting;

    public PresentationAction(final String name,
                              final KeyStroke accelerator,
                              final boolean presenting)
    {
        super(name);
        if (accelerator != null)
            putValue(ACCELERATOR_KEY, accelerator);
        this.presenting = presenting;
    }

    public boolean isPresenting()
    {
        return presenting;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // The flag is flipped before the menu text is chosen, so the text describes the new state.
        presenting = !presenting;
        System180.presentationMenuItem.setText(
                presenting ? System180.messages.getString("presentationMenuItem.enabled")
                : System180.messages.getString("presentationMenuItem.disabled"));

        // create presentation
        if (presenting)
        {
            // Entering presentation runs these three steps in this order: clear the selection, set
            // mode "PP", then show menu 15 (DISPLAY only).
            AppearanceFactory.clearAll();
            bi.setMode("PP");
            AppearanceFactory.applyModeAndFinishes(15, 0, 0);
        }

        else
        {
            // Only bit 0x100000 of the user mode is passed, so the value is either 0 or
            // 0x100000.
            AppearanceFactory.applyModeFromPrefs((System180.getUserMode() & 0x100000));
            AppearanceFactory.applyAppearance("D0");
        }
        // The locked item can be used only while not presenting.
        System180.presentationLockedItem.setEnabled(!presenting);
    }

}
