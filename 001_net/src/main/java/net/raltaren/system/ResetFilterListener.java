/*
 * Clears the filter by calling applyFilter on the owner with an empty string and 0.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ResetFilterListener implements ActionListener {

    final System180 owner;

    ResetFilterListener(System180 system180) {
        owner = system180;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        owner.applyFilter("", 0);
    }
}
