package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditSelectedListener implements ActionListener {
    final System180 owner;

    EditSelectedListener(System180 p) {
        owner = p;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Ignored with no row selected. The first selected row is edited, with its Consignee from
        // model column 1.
        if (owner.consigneeTable.getSelectedRowCount() != 0) {
            owner.editIndex = owner.consigneeTable.getSelectedRow();
            owner.currentConsignee = (Customer) owner.consigneeModel.getValueAt(owner.editIndex, 1);
            owner.showDialog(null, 8);
        }
    }
}
