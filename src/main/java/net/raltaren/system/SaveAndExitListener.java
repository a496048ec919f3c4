/*
 * Hides the info dialog, applies mode and size changes through AppearanceFactory, and stores
 * faceFlags as a decimal string under "ekF". The settings are then saved for the current agent
 * before the shape is rebuilt.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveAndExitListener implements ActionListener {

  final System180 owner;

  SaveAndExitListener(System180 owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent event) {
    owner.infoDialog.setVisible(false);
    bi.setMode("K4");
    AppearanceFactory.applyModeFromPrefs(1048576);
    AppearanceFactory.saveSizes();
    // faceFlags is boxed to an Integer only so it can be turned into a string for the settings.
    System180.settings.setProperty("ekF", ((Integer)AppearanceFactory.faceFlags).toString());
    System180.storeProperties(System180.currentAgent);
    AppearanceFactory.buildShape(0);
  }
  
}
