/*
 * Opens preferences from a menu action by delegating to owner.preferences.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowPreferencesListener implements ActionListener {
    final System180 owner;

    ShowPreferencesListener(System180 p) {
        owner = p;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.preferences();
    }
}
