package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NewSalesmanListener implements ActionListener {

  final System180 owner;

  NewSalesmanListener(System180 owner) {
    this.owner = owner;
  }

  /**
   * The agent list is reloaded after editSalesmanDialog returns, so it shows the new entry.
   */
  public void actionPerformed(ActionEvent event) {

    owner.editSalesmanDialog(new Customer2());
    owner.loadAgents();
  }

}
