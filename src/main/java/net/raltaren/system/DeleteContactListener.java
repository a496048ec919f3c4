/*
 * Asks the user to confirm removing the contact selected in the shared contact combo. On yes, it
 * removes that index from the consignee model and refreshes the orders.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class DeleteContactListener implements ActionListener {
    final System180 owner;

    DeleteContactListener(System180 p) {
        owner = p;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (System180.contactCombo.getItemCount() > 0) {
            System180.contactCombo.getSelectedIndex();
            String msg = System180.messages.getString("deleteContactDialog.msg");
            // The first asterisk in the localized message is replaced by the selected contact's
            // name; a message without one is shown unchanged.
            int p = msg.indexOf("*");
            if (p != -1) {
                msg = msg.substring(0, p) + System180.contactCombo.getSelectedItem().toString() + msg.substring(p + 1);
            }
            if (JOptionPane.showConfirmDialog(owner, msg, "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                owner.consigneeModel.removeContact(System180.contactCombo.getSelectedIndex());
                owner.refreshOrders();
            }
        }
    }
}
