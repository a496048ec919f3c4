/*
 * Deletes the salesman selected in a combo box after the user confirms, then refreshes the
 * salesman list on the owner.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

class DeleteSalesmanListener implements ActionListener {

    final JComboBox comboBox;
    final System180 owner;

    DeleteSalesmanListener(System180 system180, JComboBox jcombobox) {
        owner = system180;
        comboBox = jcombobox;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        // Only PersonRecord items can be deleted; any other selection, null included, makes the
        // click do nothing.
        Object obj = comboBox.getSelectedItem();
        if (obj instanceof PersonRecord) {
            String s = System180.resources.getString("deleteSalesmanDialog.msg");
            // "*" in the message is replaced by the salesman's name
            int i = s.indexOf("*");
            if (i != -1) {
                // Only the first "*" is replaced, so "Delete *?" becomes "Delete " plus the full
                // name plus "?"; a message without "*" is shown unchanged.
                s = s.substring(0, i) + ((PersonRecord) obj).getFullName() + s.substring(i + 1);
            }
            // Option type 0 is YES_NO_OPTION and a result of 0 is YES_OPTION, so answering no or
            // closing the dialog keeps the record.
            int j = JOptionPane.showConfirmDialog(System180.preferencesPanel, s, "", 0);
            if (j == 0) {
                System180.deleteSalesman(owner, (PersonRecord) obj);
                owner.updateSalesmen();
            }
        }
    }
}
