/*
 * Resets the Appearances state to model "K4" with an added flag bit. It saves the resulting flags
 * under "ekF", stores the properties and then sets Appearances to mode 0.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ResetWorkspaceListener implements ActionListener {

    final System180 owner;

    ResetWorkspaceListener(System180 system180) {
        owner = system180;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        owner.infoDialog.setVisible(false);
        Appearances.setModel("K4");
        Appearances.addFlags(1048576);
        Appearances.reset();
        // Saved after reset runs, so the stored value is whatever reset leaves in flags.
        System180.properties.setProperty("ekF", (new Integer(Appearances.flags)).toString());
        System180.storeProperties(System180.settings);
        Appearances.setMode(0);
    }
}
