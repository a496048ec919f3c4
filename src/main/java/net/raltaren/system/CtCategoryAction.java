/*
 * Switches the configurator to the "CT" category. It stores the choice in the settings, hides two
 * choices of the dialog's ModelPanel and sets both angle limits to 360. It then rewrites
 * AppearanceFactory.faceFlags bit by bit, sets the height to 750 and applies the stored maximum
 * depth and width. Each setFlag call starts from the previous result, so where bits overlap the
 * later call wins.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.qualetec.gui.ModelPanel;

class CtCategoryAction implements ActionListener {

    final System180 owner;

    CtCategoryAction(System180 system180) {
        owner = system180;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        System180.settings.setProperty("TS-K_cat", "CT");
        // The panel must be a ModelPanel, or the cast throws.
        ModelPanel infopanel = (ModelPanel) owner.infoDialog.getPanel();
        infopanel.getFirstChoice().setVisible(false);
        infopanel.getSecondChoice().setVisible(false);
        AppearanceFactory.kAngleA = 360F;
        AppearanceFactory.kAngleB = 360F;
        AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 1, true);
        AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 2, false);
        AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 0x10, true);
        AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 0x40, true);
        AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 0x20, false);
        AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 32, false);
        AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 256, false);
        AppearanceFactory.faceFlags = EK.setFlag(AppearanceFactory.faceFlags, 0x4000, true);
        AppearanceFactory.kHeight = 750F;
        // TS-K_maxD and TS-K_maxW: the maximum sizes entered in the dialog's ModelPanel.
        AppearanceFactory.kDepth = owner.convertDepth((new Integer(System180.settings.getProperty("TS-K_maxD", ""))).intValue());
        // As with the depth, a missing or non-numeric width throws NumberFormatException after all
        // earlier changes have taken effect.
        owner.applyMaxWidth((new Integer(System180.settings.getProperty("TS-K_maxW", ""))).intValue());
    }
}
