/*
 * Shows the shared about dialog from a menu action. It does nothing while the dialog is null,
 * raises it when visible, and otherwise centers it on screen and shows it.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowAboutListener implements ActionListener {
    final System180 owner;

    ShowAboutListener(System180 p) {
        owner = p;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (System180.aboutDialog != null) {
            if (System180.aboutDialog.isVisible()) {
                System180.aboutDialog.toFront();
            } else {
                System180.aboutDialog.setLocationRelativeTo(null);
                System180.aboutDialog.setVisible(true);
            }
        }
    }
}
