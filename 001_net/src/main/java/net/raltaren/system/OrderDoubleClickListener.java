/*
 * On a double click in the orders table, opens the selected order's file from the data directory's
 * "Orders" folder and hides the orders dialog.
 */
package net.raltaren.system;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

class OrderDoubleClickListener extends MouseAdapter {

    final System180 owner;

    OrderDoubleClickListener(System180 system180) {
        owner = system180;
    }

    @Override
    public void mouseClicked(MouseEvent mouseevent) {
        if (mouseevent.getClickCount() == 2) {
            String s = System180.dataDirectory.getPath() + File.separator + "Orders" + File.separator + owner.ordersTableModel.getValueAt(owner.ordersTable.getSelectedRow(), 0).toString();
            File file = new File(s);
            // The name in column 0 may lack its extension, so the name with ".sy8" appended is
            // tried next; readFile still receives the path as listed.
            if (!file.exists()) {
                file = new File(s + ".sy8");
            }
            if (file.exists()) {
                owner.readFile(s);
                System180.ordersDialog.setVisible(false);
            }
        }
    }
}
