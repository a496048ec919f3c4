package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LoadOrderListener implements ActionListener {
    final System180 owner;

    LoadOrderListener(System180 p) {
        owner = p;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Loads the order named in column 0 of the first selected row, then closes the contacts
        // dialog.
        if (owner.detailTable.getSelectedColumnCount() != 0 && owner.detailTable.getSelectedRow() != -1) {
            owner.loadOrder(owner.detailModel.getValueAt(owner.detailTable.getSelectedRow(), 0).toString());
            System180.contactsDialog.setVisible(false);
        }
    }
}
