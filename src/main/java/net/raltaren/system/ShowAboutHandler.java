/*
 * Handles the desktop About request. It does nothing while the shared about dialog is null, brings
 * the dialog forward when it is visible, and otherwise centers it on screen and shows it.
 */
package net.raltaren.system;

import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;

class ShowAboutHandler implements AboutHandler {
    final System180 owner;

    ShowAboutHandler(System180 owner) {
        this.owner = owner;
    }

    @Override
    public void handleAbout(AboutEvent e) {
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
