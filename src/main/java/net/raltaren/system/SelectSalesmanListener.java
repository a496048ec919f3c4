package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

class SelectSalesmanListener implements ActionListener {

  final System180 owner;
  final JComboBox salesmanBox;

  SelectSalesmanListener(System180 owner, JComboBox box) {
    this.owner = owner;
    this.salesmanBox = box;
  }

  public void actionPerformed(ActionEvent event) {

    // A selection that is not an Customer2 opens the editor on a new, empty entry.
    Object selected = salesmanBox.getSelectedItem();
    owner.editSalesmanDialog(selected instanceof Customer2 ? (Customer2)selected : new Customer2());
    owner.loadAgents();
  }

}
