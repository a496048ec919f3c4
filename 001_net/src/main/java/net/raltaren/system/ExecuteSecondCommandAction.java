/*
 * Swing action that carries a title, an icon and an optional accelerator, and forwards every
 * activation to the owner's runSecondCommand.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

// *********************************************************************************
public class ExecuteSecondCommandAction extends AbstractAction {

    final System180 owner;

    public ExecuteSecondCommandAction(System180 owner, String title, Icon icon, KeyStroke hotKey) {
        super(title, icon);
        this.owner = owner;
        // A null hotKey leaves the action without an accelerator key.
        if(hotKey != null) putValue(ACCELERATOR_KEY, hotKey);
    }

    public void actionPerformed(ActionEvent e) {
        owner.runSecondCommand();
    }
}
