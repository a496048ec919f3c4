/*
 * Keeps the montage option controls in step with the montage check box; the montage type combo box
 * decides which controls the check box governs.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MontageCheckListener implements ActionListener {

    final System180 owner;

    MontageCheckListener(System180 system180) {
        owner = system180;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        boolean flag = System180.montageCheckBox.isSelected();
        // For any type but index 2, the two options follow the check box. With index 2 or no combo
        // box, ticking montage forces the option check box on and locks it.
        if (System180.montageTypeComboBox != null && System180.montageTypeComboBox.getSelectedIndex() != 2) {
            System180.montageFirstOption.setEnabled(flag);
            System180.montageSecondOption.setEnabled(flag);
            System180.optionCheckBox.setEnabled(true);
        } else if (System180.optionCheckBox != null && flag) {
            System180.optionCheckBox.setSelected(true);
            System180.optionCheckBox.setEnabled(false);
        }
    }
}
