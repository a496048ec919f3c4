/*
 * Action with an optional accelerator key. Only mode 1 does anything: it calls
 * owner.toggleOption(true). Every other mode ignores the event.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

class ShortcutToggleAction extends AbstractAction
{

    public ShortcutToggleAction(System180 system180, String name, KeyStroke keystroke, int mode)
    {
        super(name);
        owner=system180;
        if(keystroke != null)
            putValue(ACCELERATOR_KEY, keystroke);
        this.mode = mode;
    }

    public void actionPerformed(ActionEvent event)
    {
        if(mode == 1)
            owner.toggleOption(true);
    }

	final System180 owner;
    private int mode;
}
