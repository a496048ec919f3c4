package net.raltaren.system;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PreviewSelectionListener implements ListSelectionListener {

  final System180 owner;

  PreviewSelectionListener(System180 owner) {
    this.owner = owner;
  }

  public void valueChanged(ListSelectionEvent event) {

    // Skips intermediate events while the selection is still changing, so details load once per
    // selection.
    if (event.getValueIsAdjusting()) return;

    ListSelectionModel lsm = (ListSelectionModel)event.getSource();
    if (!lsm.isSelectionEmpty()) {
      // Column 1 must hold a Customer or null. A null clears the detail table. An empty selection
      // leaves it as it was.
      Customer consignee = (Customer)owner.consigneeModel.getValueAt(owner.consigneeTable.getSelectedRow(), 1);
      if (consignee != null) owner.detailModel.setOrders(consignee.getOrders());
      else owner.detailModel.setOrders(null);
    }
  }

}
