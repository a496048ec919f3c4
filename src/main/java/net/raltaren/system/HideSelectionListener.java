/*
 * Closes the shared orders dialog by hiding it, through the static field on System180.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HideSelectionListener implements ActionListener {
    final System180 owner;

    HideSelectionListener(System180 p) {
        owner = p;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        System180.ordersDialog.setVisible(false);
    }
}
