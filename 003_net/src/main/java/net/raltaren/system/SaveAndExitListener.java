package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveAndExitListener implements ActionListener {

  final System180 owner;

  SaveAndExitListener(System180 owner) {
    this.owner = owner;
  }

  /**
   * ekF is written as a decimal string before saveProperties runs, so that call sees the current
   * flags.
   */
  public void actionPerformed(ActionEvent event) {
    owner.configDialog.setVisible(false);
    Appearances.setMode("K4");
    Appearances.applySavedSelection((int)1048576);
    Appearances.saveSizeProperties();
    System180.settings.setProperty("ekF", ((Integer)Appearances.ekFlags).toString());
    System180.saveProperties(System180.currentAgent);
    Appearances.rebuildCurrent((int)0);
  }
  
}
