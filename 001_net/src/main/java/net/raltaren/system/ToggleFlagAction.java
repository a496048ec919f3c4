/*
 * Swing action with an optional accelerator that calls the static System180.toggleFlag with the
 * owner and a mode chosen from owner.flagEnabled.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

// *********************************************************************************
class ToggleFlagAction extends AbstractAction {
    
    final System180 owner;

    public ToggleFlagAction(System180 owner, String name, KeyStroke hotKey) {
        super(name);
        this.owner = owner;
        if(hotKey != null) putValue(ACCELERATOR_KEY, hotKey);
    }

    public void actionPerformed(ActionEvent e) {
        int mode = 0;
        // Requests mode 1 when the owner's flag is currently off, and 0 when it is on.
        if(!owner.flagEnabled) mode = 1;
        System180.toggleFlag(owner, mode);
    }
}
