/*
 * Hides the JDialog it was given when an action fires. The stored System180 reference is not used
 * in the handler.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class HideDialogListener implements ActionListener {
    final JDialog dialog;
    final System180 owner;

    HideDialogListener(System180 p, JDialog d) {
        owner = p;
        dialog = d;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
    }
}
