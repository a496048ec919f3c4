package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

/**
 * Opens the order selected in the orders table from the Orders folder of the data directory, using
 * the name in column 0 as is. It then hides the orders dialog.
 */
class OpenOrderFileListener implements ActionListener {
    final System180 owner;

    OpenOrderFileListener(System180 owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (owner.orderTable.getSelectedColumnCount() != 0 && owner.orderTable.getSelectedRow() != -1) {
            owner.readFile(System180.dataDir.getPath() + File.separator + "Orders" + File.separator + owner.orderModel.getValueAt(owner.orderTable.getSelectedRow(), 0).toString());
            System180.ordersDialog.setVisible(false);
        }
    }
}
