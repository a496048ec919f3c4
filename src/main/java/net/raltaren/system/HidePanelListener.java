/*
 * Hides the shared message dialog whenever an action fires, so it can be shown again later.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HidePanelListener implements ActionListener {

    final System180 owner;

    HidePanelListener(System180 system180) {
        owner = system180;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        System180.messageDialog.setVisible(false);
    }
}
