/*
 * Copies the order dialog's language and contact choices and its preview and overview check boxes
 * into the shared settings, then hides the order dialog.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveOrderSettingsListener implements ActionListener {
  
  final System180 owner;

  SaveOrderSettingsListener(System180 owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent event) {

    // Each control is checked for null, so a control that was never built is skipped and its
    // stored value stays unchanged.
    if (System180.languageCombo != null) {
      Object selected = System180.languageCombo.getSelectedItem();
      // An empty combo selection writes nothing, which also keeps the earlier stored choice.
      if (selected != null) System180.settings.setProperty("order.languageComboBox.select", selected.toString());
    }
    if (System180.contactCombo != null) {
      Object selected = System180.contactCombo.getSelectedItem();
      // The contact combo is stored under order.contactComboBox.select.
      if (selected != null) System180.settings.setProperty("order.contactComboBox.select", selected.toString());
    }
    if (System180.previewCheck != null) System180.settings.setProperty("order.previewCheckBox.select", Boolean.valueOf(System180.previewCheck.isSelected()).toString());
    if (System180.overviewCheck != null) System180.settings.setProperty("order.overviewCheckBox.select", Boolean.valueOf(System180.overviewCheck.isSelected()).toString());
    System180.orderDialog.setVisible(false);
  }

}
