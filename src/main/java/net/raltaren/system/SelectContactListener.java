/*
 * Opens the contact edit dialog for the entry chosen in the contact combo, recording its index so
 * the save-time name check skips it.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectContactListener implements ActionListener {
    final System180 owner;

    SelectContactListener(System180 p) {
        owner = p;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Opens dialog 8 on the combo's selected contact. Model column 1 holds the Consignee.
        int index = System180.contactCombo.getSelectedIndex();
        // Index -1 means nothing is selected, as with an empty combo, so no dialog opens.
        if (index < 0)
            return;
        owner.editIndex = index;
        // The combo index is used as a model row, so combo and model must list contacts in the
        // same order.
        owner.currentConsignee = (Customer) owner.consigneeModel.getValueAt(owner.editIndex, 1);
        owner.showDialog(null, 8);
    }
}
