/*
 * Reconfigures the montage controls when the montage type changes. Index 2 switches the check box
 * to its System180 label and allows it only when the current order offers that montage. Any other
 * index restores the plain montage label and enables the boxes again.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

class MontageTypeListener implements ActionListener {

    final System180 owner;

    MontageTypeListener(System180 system180) {
        owner = system180;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        JComboBox jcombobox = (JComboBox) actionevent.getSource();
        if (jcombobox.getSelectedIndex() == 2) {
            boolean flag = System180.currentOrder.isSystem180MontageAvailable();
            // The option check box stays editable unless System180 montage is both available and
            // already ticked.
            System180.optionCheckBox.setEnabled(!flag || !System180.montageCheckBox.isSelected());
            System180.montageCheckBox.setText(System180.resources.getString("orderDialog.montageSystem180.label"));
            // A tick the new type cannot offer is removed before the box is disabled, so no
            // unavailable montage stays selected.
            if (!flag && System180.montageCheckBox.isSelected()) {
                System180.montageCheckBox.setSelected(false);
            }
            System180.montageCheckBox.setEnabled(flag);
            System180.montageFirstOption.setEnabled(false);
            System180.montageSecondOption.setEnabled(false);
        } else {
            System180.optionCheckBox.setEnabled(true);
            System180.montageCheckBox.setEnabled(true);
            System180.montageCheckBox.setText(System180.resources.getString("orderDialog.montage.label"));
            // The two sub-options come back only while montage is ticked.
            if (System180.montageCheckBox.isSelected()) {
                System180.montageFirstOption.setEnabled(true);
                System180.montageSecondOption.setEnabled(true);
            }
        }
    }
}
