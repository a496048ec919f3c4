package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * A start action is used to begin working on a new order.
 *
 */
class StartAction extends AbstractAction
{

    final System180 owner;

    public StartAction(final System180 owner,
                      final String name,
                      final KeyStroke accelerator)
    {
        super(name);
        this.owner = owner;
        if (accelerator != null)
        {
            putValue(ACCELERATOR_KEY, accelerator);
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // only start when no document is open
        if (owner.getOpenDocumentCount() == 0)
        {
            // The selection is cleared before the document begins, and the measures are hidden
            // only after that. Page 2 and the initial settings are shown last.
            AppearanceFactory.clearAll();
            owner.beginDocument();
            AppearanceFactory.setMeasuresShown(false);
            owner.showPage(2);
            owner.settingsPanel.showInitial();

        }
    }
}
