/*
 * Swing action that shows the shared static help dialog centered on screen. It uses mode 1 when
 * bit 0x100000 of System180.getFlags() is set and 0 otherwise, and returns silently if the dialog
 * does not exist yet.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

// *********************************************************************************
class ShowDialogAction extends AbstractAction {

    final System180 owner;

    public ShowDialogAction(System180 owner, String name, KeyStroke hotKey) {
        super(name);
        this.owner = owner;
        if(hotKey != null) putValue(ACCELERATOR_KEY, hotKey);
    }

    public void actionPerformed(ActionEvent e) {
        if(System180.helpDialog == null) return;
        int mode = (System180.getFlags() & 0x100000) != 0 ? 1 : 0;
        System180.helpDialog.setMode(mode);
        // A null argument to setLocationRelativeTo centers the dialog on the screen.
        System180.helpDialog.setLocationRelativeTo(null);
        System180.helpDialog.setVisible(true);
    }
}
