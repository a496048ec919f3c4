package net.raltaren.system;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

class OrderDoubleClickListener extends MouseAdapter {

  final System180 owner;

  OrderDoubleClickListener(System180 owner) {
    this.owner = owner;
  }

  public void mouseClicked(MouseEvent event) {

    // Acts only on a click count of exactly 2, so a triple click does nothing.
    if (event.getClickCount() == 2) {

      // The order file is Orders/<column 0 of the selected row> under dataDir. Without it,
      // the name plus ".sy8" is tried.
      String path = System180.dataDir.getPath() + File.separator + "Orders" + File.separator + owner.detailModel.getValueAt(owner.detailTable.getSelectedRow(), 0).toString();
      File file = new File(path);
      if (!file.exists()) file = new File(path + ".sy8");
      // If neither file exists, nothing happens and the dialog stays open.
      if (file.exists()) {
        owner.readFile(file.getPath());
        System180.contactsDialog.setVisible(false);
      }
    }
  }

}
