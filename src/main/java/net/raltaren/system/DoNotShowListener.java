/*
 * Writes the state of the clicked check box into the shared settings as "true" or "false" under
 * TS-K_doNotShow. The event source must be a JCheckBox, or the cast throws.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

class DoNotShowListener implements ActionListener {

  final System180 owner;

  DoNotShowListener(System180 owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent event) {
    JCheckBox box = (JCheckBox)event.getSource();
    boolean flag = box.isSelected();
    System180.settings.setProperty("TS-K_doNotShow", flag ? "true" : "false");
  }
  
}
