/*
 * When clicked, hides the preferences dialog, writes the connection settings of the current agent
 * and the offer fields of the current account, and only then recalculates the totals.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ApplyListener implements ActionListener {

  final System180 owner;

  ApplyListener(System180 owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent event) {
    System180.preferencesDialog.setVisible(false);
    owner.writeConnectionSettings(System180.currentAgent);
    owner.writeOfferFields(System180.currentAccount);
    owner.recalculateTotals();
  }

}
