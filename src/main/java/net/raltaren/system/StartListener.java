/*
 * Starts the HD category. It records the category in the settings, hides the two choices of the
 * info dialog's ModelPanel, and resets the AppearanceFactory angles, height and faceFlags. Stored
 * maximum depth and width are applied last.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.qualetec.gui.ModelPanel;

class StartListener implements ActionListener {

  final System180 owner;

  StartListener(System180 owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent event) {

    System180.settings.setProperty("TS-K_cat", "HD");
    // The info dialog's panel must be a ModelPanel, or this cast throws ClassCastException.
    ModelPanel d = (ModelPanel)owner.infoDialog.getPanel();
    d.getFirstChoice().setVisible(false);
    d.getSecondChoice().setVisible(false);
    AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 256, false);
    AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 256, false);
    AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 256, false);
    AppearanceFactory.kAngleA = 360;
    AppearanceFactory.kAngleB = 360;
    AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 1, false);
    AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 2, true);
    AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 16, false);
    AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 64, false);
    AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 32, true);
    AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 32, true);
    AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 256, false);
    AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 16384, true);
    AppearanceFactory.kHeight = 1070;
    // TS-K_maxD and TS-K_maxW: the maximum sizes entered in the dialog's ModelPanel.
    try {
      // A missing key yields "", which fails to parse; the flags and height set above stay applied
      // even then.
      AppearanceFactory.kDepth = owner.convertDepth(Integer.valueOf(System180.settings.getProperty("TS-K_maxD", "")).intValue());
    } catch (NumberFormatException e) {
      // no stored maximum depth: keep the current depth
    }
    try {
      // The width is applied separately from the depth, so a bad depth value does not prevent the
      // width from being used.
      owner.applyMaxWidth(Integer.valueOf(System180.settings.getProperty("TS-K_maxW", "")).intValue());
    } catch (NumberFormatException e) {
      // no stored maximum width: keep the current width
    }
  }
  
}
