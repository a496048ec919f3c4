/*
 * Toggles the order dialog between 410 and 707 pixels wide and keeps its height. Any width other
 * than exactly 410, such as one the user dragged to, snaps to 410.
 */
package net.raltaren.system;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToggleWidthListener implements ActionListener {

    final System180 owner;

    ToggleWidthListener(System180 system180) {
        owner = system180;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        Dimension dimension = System180.orderDialog.getSize();
        if (dimension.width == 410) {
            System180.orderDialog.setSize(new Dimension(707, dimension.height));
        } else {
            System180.orderDialog.setSize(new Dimension(410, dimension.height));
        }
    }
}
