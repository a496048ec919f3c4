/*
 * Menu action that hides the owner's popup and then switches the owner to a fixed mode. An
 * accelerator key is added only when one is given.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class MenuAction extends AbstractAction
{

    public MenuAction(System180 system180, String name, Icon icon, KeyStroke keystroke, int mode)
    {
        super(name, icon);
        owner=system180;
        if(keystroke != null)
            putValue(ACCELERATOR_KEY, keystroke);
        this.mode = mode;
    }

    public void actionPerformed(ActionEvent event)
    {
        if(owner.popup != null)
            owner.popup.setVisible(false);
        // The mode changes only while the owner is in mode 0. In any other mode the click just
        // hides the popup.
        if(owner.currentMode() == 0)
			owner.setMode(mode);
    }

    final System180 owner;
    int mode;
}
