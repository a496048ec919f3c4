/*
 * Shows the items of the order chosen in the records table: column 1 of the selected row holds an
 * OrderRecord, and its items are handed to the items view.
 */
package net.raltaren.system;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class OrderSelectionListener implements ListSelectionListener {

    final System180 owner;

    OrderSelectionListener(System180 system180) {
        owner = system180;
    }

    @Override
    public void valueChanged(ListSelectionEvent listselectionevent) {
        if (listselectionevent.getValueIsAdjusting()) {
            return;
        }
        ListSelectionModel listselectionmodel = (ListSelectionModel) listselectionevent.getSource();
        if (!listselectionmodel.isSelectionEmpty()) {
            OrderRecord orderrecord = (OrderRecord) owner.recordsTableModel.getValueAt(owner.recordsTable.getSelectedRow(), 1);
            if (orderrecord != null) {
                owner.itemsView.setItems(orderrecord.getItems());
            } else {
                owner.itemsView.setItems(null);
            }
        }
    }
}
