/*
 * Enables the action button only when the order named in the selected detail row exists on disk.
 * The name is looked up both as written and with ".sy8" appended.
 */
package net.raltaren.system;

import java.io.File;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class OrderSelectionListener implements ListSelectionListener {

  final System180 owner;

  OrderSelectionListener(System180 owner) {
    this.owner = owner;
  }

  public void valueChanged(ListSelectionEvent event) {

    // Events from a selection that is still changing are skipped, so the file check runs only
    // once, after the selection settles.
    if (event.getValueIsAdjusting()) return;

    ListSelectionModel lsm = (ListSelectionModel)event.getSource();
    if ((!lsm.isSelectionEmpty()) && (owner.detailTable.getSelectedColumnCount() != 0)) {
      File file;
      // With dataDir "/data" and row name "A12", the listener checks "/data/Orders/A12" first,
      // then "/data/Orders/A12.sy8".
      String path = System180.dataDir.getPath() + File.separator + "Orders" + File.separator + owner.detailModel.getValueAt(owner.detailTable.getSelectedRow(), 0).toString();
      file = new File(path);
      if (!file.exists()) file = new File(path + ".sy8");
      owner.actionButton.setEnabled(file.exists());
    }
  }

}
