/*
 * Enables the open-order button only when the selected row of the orders table names a file that
 * exists, either as listed or with ".sy8" appended.
 */
package net.raltaren.system;

import java.io.File;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class OrderFileEnableListener implements ListSelectionListener {

    final System180 owner;

    OrderFileEnableListener(System180 system180) {
        owner = system180;
    }

    @Override
    public void valueChanged(ListSelectionEvent listselectionevent) {
        // Events fired while the selection is still being adjusted are skipped, so only the
        // settled selection is checked.
        if (listselectionevent.getValueIsAdjusting()) {
            return;
        }
        ListSelectionModel listselectionmodel = (ListSelectionModel) listselectionevent.getSource();
        // With an empty selection or no selected column, the button keeps its previous state.
        if (!listselectionmodel.isSelectionEmpty() && owner.ordersTable.getSelectedColumnCount() != 0) {
            String s = System180.dataDirectory.getPath() + File.separator + "Orders" + File.separator + owner.ordersTableModel.getValueAt(owner.ordersTable.getSelectedRow(), 0).toString();
            File file = new File(s);
            if (!file.exists()) {
                file = new File(s + ".sy8");
            }
            owner.openOrderButton.setEnabled(file.exists());
        }
    }
}
