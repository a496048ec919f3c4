/*
 * Hides the shared splash window as soon as a mouse button is pressed, without waiting for its
 * release.
 */
package net.raltaren.system;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DialogHideOnPressListener extends MouseAdapter {

    final System180 owner;

    DialogHideOnPressListener(System180 system180) {
        owner = system180;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        System180.splashWindow.setVisible(false);
    }
}
