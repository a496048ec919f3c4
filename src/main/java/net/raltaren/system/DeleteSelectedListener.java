/*
 * Deletes the contact selected in the consignee table after a yes/no confirmation, then has the
 * owner refresh its orders. The prompt comes from the shared message bundle.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class DeleteSelectedListener implements ActionListener {
    final System180 owner;

    DeleteSelectedListener(System180 p) {
        owner = p;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Acts only when exactly one column is selected. The column 0 value fills the first "*",
        // and the first selected row is removed.
        if (owner.consigneeTable.getSelectedColumnCount() == 1 && owner.consigneeTable.getSelectedRow() != -1) {
            String msg = System180.messages.getString("deleteContactDialog.msg");
            int p = msg.indexOf("*");
            if (p != -1) {
                // Column 0 is read only when the message has a "*", so a message without one never
                // touches the model here.
                Object o = owner.consigneeModel.getValueAt(owner.consigneeTable.getSelectedRow(), 0);
                msg = msg.substring(0, p) + o.toString() + msg.substring(p + 1);
            }
            if (JOptionPane.showConfirmDialog(owner, msg, "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                // The selected row is read again after the modal prompt returns and passed to
                // removeContact as is.
                owner.consigneeModel.removeContact(owner.consigneeTable.getSelectedRow());
                owner.refreshOrders();
            }
        }
    }
}
