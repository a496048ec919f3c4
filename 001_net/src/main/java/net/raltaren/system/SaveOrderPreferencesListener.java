/*
 * Saves the order dialog's choices into the shared properties and then hides the dialog. Each
 * control is optional: a null combo box or check box, or a combo box with nothing selected, leaves
 * the previous property value untouched.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveOrderPreferencesListener implements ActionListener {

    final System180 owner;

    SaveOrderPreferencesListener(System180 system180) {
        owner = system180;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        if (System180.languageComboBox != null) {
            // Combo boxes are stored as the selected item's toString text, and check boxes as
            // "true" or "false".
            Object obj = System180.languageComboBox.getSelectedItem();
            if (obj != null) {
                System180.properties.setProperty("order.languageComboBox.select", obj.toString());
            }
        }
        if (System180.contactComboBox != null) {
            Object obj1 = System180.contactComboBox.getSelectedItem();
            if (obj1 != null) {
                System180.properties.setProperty("order.contactComboBox.select", obj1.toString());
            }
        }
        if (System180.previewCheckBox != null) {
            System180.properties.setProperty("order.previewCheckBox.select", (new Boolean(System180.previewCheckBox.isSelected())).toString());
        }
        if (System180.overviewCheckBox != null) {
            System180.properties.setProperty("order.overviewCheckBox.select", (new Boolean(System180.overviewCheckBox.isSelected())).toString());
        }
        System180.orderDialog.setVisible(false);
    }
}
