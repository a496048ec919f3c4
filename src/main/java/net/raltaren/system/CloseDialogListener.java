/*
 * Hides the dialog it was built with when the action fires, so that same dialog object can be
 * shown again later.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/**
 * Hides the given dialog without touching any edited values.
 */
class CloseDialogListener implements ActionListener {
    final JDialog dialog;
    final System180 owner;

    CloseDialogListener(System180 owner, JDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Hiding rather than disposing keeps the dialog and its components for reuse.
        dialog.setVisible(false);
    }
}
