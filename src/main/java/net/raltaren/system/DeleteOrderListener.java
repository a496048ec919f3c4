/*
 * Deletes the single selected order after the user confirms. It removes the table row and then
 * deletes the order's files under the data directory.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JOptionPane;

class DeleteOrderListener implements ActionListener {
    final System180 owner;

    DeleteOrderListener(System180 p) {
        owner = p;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (owner.orderTable.getSelectedColumnCount() == 1 && owner.orderTable.getSelectedRow() != -1) {
            String msg = System180.messages.getString("contactDialog.deleteOrderDialog.msg");
            // The file name is read before removeOrder runs, so the deletions below still use the
            // confirmed order's name after the row is gone.
            String fileName = owner.orderModel.getValueAt(owner.orderTable.getSelectedRow(), 0).toString();
            int p = msg.indexOf("*");
            if (p != -1) {
                msg = msg.substring(0, p) + fileName + msg.substring(p + 1);
            }
            if (JOptionPane.showConfirmDialog(owner, msg, "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                owner.removeOrder(owner.orderTable.getSelectedRow());
                // The order file is looked up first by its bare name in Orders, then with the .sy8
                // extension. Only a file that exists is deleted.
                File f = new File(System180.dataDir.getPath() + File.separator + "Orders" + File.separator, fileName);
                if (!f.exists()) {
                    f = new File(System180.dataDir.getPath() + File.separator + "Orders" + File.separator, fileName + ".sy8");
                }
                if (f.exists()) {
                    f.delete();
                }

                // The matching PDF is named after the order plus .pdf, and is deleted only if it
                // is present.
                f = new File(System180.dataDir.getPath() + File.separator + "PDF" + File.separator, fileName + ".pdf");
                if (f.exists()) {
                    f.delete();
                }
            }
        }
    }
}
