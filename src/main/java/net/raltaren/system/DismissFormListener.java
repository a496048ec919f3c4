/*
 * Cancels the contact dialog by setting dialogResult to 2, as opposed to the 0 stored on a
 * successful save, and hides the dialog.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DismissFormListener implements ActionListener {
    final System180 owner;

    DismissFormListener(System180 owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.dialogResult = 2;
        System180.contactDialog.setVisible(false);
    }
}
