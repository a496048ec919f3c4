/*
 * Hides the shared preferences dialog when an action fires; it is only hidden, not disposed, so it
 * can be shown again.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HideDialogListener implements ActionListener {

    final System180 owner;

    HideDialogListener(System180 system180) {
        owner = system180;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        System180.preferencesDialog.setVisible(false);
    }
}
