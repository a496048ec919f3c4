/*
 * Copies a check box's state into the shared properties under "TS-K_doNotShow" as "true" or
 * "false" on each click.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

class DoNotShowToggleListener implements ActionListener {

    final System180 owner;

    DoNotShowToggleListener(System180 system180) {
        owner = system180;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        // The event source must be a JCheckBox, or the cast throws ClassCastException.
        JCheckBox jcheckbox = (JCheckBox) actionevent.getSource();
        boolean flag = jcheckbox.isSelected();
        System180.properties.setProperty("TS-K_doNotShow", flag ? "true" : "false");
    }
}
