/*
 * Selects the salesman chosen in a combo box on the owner and refreshes the list; any
 * non-PersonRecord selection, null included, selects a new empty PersonRecord instead.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

class SelectSalesmanListener implements ActionListener {

    final JComboBox comboBox;
    final System180 owner;

    SelectSalesmanListener(System180 system180, JComboBox jcombobox) {
        owner = system180;
        comboBox = jcombobox;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        Object obj = comboBox.getSelectedItem();
        owner.selectSalesman((obj instanceof PersonRecord) ? (PersonRecord) obj : new PersonRecord());
        owner.updateSalesmen();
    }
}
