/*
 * Starts editing a new contact. An editIndex of -1 matches no combo row, so the save check
 * compares the name against every existing entry.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NewContactListener implements ActionListener {
    final System180 owner;

    NewContactListener(System180 p) {
        owner = p;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.editIndex = -1;
        owner.currentConsignee = new Customer();
        owner.showDialog(null, 8);
    }
}
