package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.qualetec.gui.InfoPanel;

/**
 * Switches to the CT category: hides both info choices, sets the CT flag pattern and a height of
 * 750, then reads depth and width limits.
 */
class CtCategoryAction implements ActionListener {

    final System180 owner;

    CtCategoryAction(System180 system180) {
        owner = system180;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        System180.properties.setProperty("TS-K_cat", "CT");
        InfoPanel infopanel = (InfoPanel) owner.infoDialog.getPanel();
        infopanel.getFirstChoice().setVisible(false);
        infopanel.getSecondChoice().setVisible(false);
        Appearances.rotationLimitLeft = 360F;
        Appearances.rotationLimitRight = 360F;
        Appearances.flags = CabinetPanel.setFlag(Appearances.flags, 1, true);
        Appearances.flags = CabinetPanel.setFlag(Appearances.flags, 2, false);
        Appearances.flags = CabinetPanel.setFlag(Appearances.flags, 0x10, true);
        Appearances.flags = CabinetPanel.setFlag(Appearances.flags, 0x40, true);
        Appearances.flags = CabinetPanel.setFlag(Appearances.flags, 0x20, false);
        Appearances.flags = CabinetPanel.setFlag(Appearances.flags, 32, false);
        Appearances.flags = CabinetPanel.setFlag(Appearances.flags, 256, false);
        Appearances.flags = CabinetPanel.setFlag(Appearances.flags, 0x4000, true);
        Appearances.height = 750F;
        // TS-K_maxD and TS-K_maxW must hold integers; a missing key yields "", and new Integer
        // throws NumberFormatException.
        Appearances.depth = owner.convertDepth((new Integer(System180.properties.getProperty("TS-K_maxD", ""))).intValue());
        owner.applyMaxWidth((new Integer(System180.properties.getProperty("TS-K_maxW", ""))).intValue());
    }
}
