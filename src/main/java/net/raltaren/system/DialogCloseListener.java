/*
 * Treats a button press as dismissal: it marks the color chooser dialog cancelled before hiding
 * it, so the flag is already set once the dialog is hidden.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogCloseListener implements ActionListener {
    final ColorChooserDialog dialog;

    DialogCloseListener(ColorChooserDialog caller) {
        dialog = caller;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.cancelled = true;
        dialog.setVisible(false);
    }
}
