package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.qualetec.gui.ConfigPanel;

class StartListener implements ActionListener {

  final System180 owner;

  StartListener(System180 owner) {
    this.owner = owner;
  }

  /**
   * Puts the cabinet into the HD category with both options hidden, fixed angles and a height of
   * 1070, then sets depth and width from the stored limits.
   */
  public void actionPerformed(ActionEvent event) {

    System180.settings.setProperty("TS-K_cat", "HD");
    ConfigPanel d = (ConfigPanel)owner.configDialog.getConfigPanel();
    d.getPrimaryOption().setVisible(false);
    d.getSecondaryOption().setVisible(false);
    Appearances.ekFlags = CabinetPanel.withBit(Appearances.ekFlags, (int)256, false);
    Appearances.ekFlags = CabinetPanel.withBit(Appearances.ekFlags, (int)256, false);
    Appearances.ekFlags = CabinetPanel.withBit(Appearances.ekFlags, (int)256, false);
    Appearances.ekAngleA = 360;
    Appearances.ekAngleB = 360;
    Appearances.ekFlags = CabinetPanel.withBit(Appearances.ekFlags, (int)1, false);
    Appearances.ekFlags = CabinetPanel.withBit(Appearances.ekFlags, (int)2, true);
    Appearances.ekFlags = CabinetPanel.withBit(Appearances.ekFlags, (int)16, false);
    Appearances.ekFlags = CabinetPanel.withBit(Appearances.ekFlags, (int)64, false);
    Appearances.ekFlags = CabinetPanel.withBit(Appearances.ekFlags, (int)32, true);
    Appearances.ekFlags = CabinetPanel.withBit(Appearances.ekFlags, (int)32, true);
    Appearances.ekFlags = CabinetPanel.withBit(Appearances.ekFlags, (int)256, false);
    Appearances.ekFlags = CabinetPanel.withBit(Appearances.ekFlags, (int)16384, true);
    Appearances.ekHeight = 1070;
    // TS-K_maxD and TS-K_maxW must hold decimal integers. A missing key gives the empty default,
    // and Integer.valueOf throws NumberFormatException.
    Appearances.ekDepth = owner.nextDepthStep((int)Integer.valueOf((String)System180.settings.getProperty("TS-K_maxD", "")).intValue());
    owner.fitToWidth((int)Integer.valueOf((String)System180.settings.getProperty("TS-K_maxW", "")).intValue());
  }
  
}
