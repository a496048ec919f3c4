/*
 * Hides the shared parts-list dialog when an action fires and changes nothing else.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HideDialogListener2 implements ActionListener {

  final System180 owner;

  HideDialogListener2(System180 owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent event) {
    System180.partsListDialog.setVisible(false);
  }
  
}
