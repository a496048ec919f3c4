package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

class ShortcutToggleAction extends AbstractAction
{

    public ShortcutToggleAction(System180 System180, String s, KeyStroke keystroke, int i)
    {
        super(s);
        owner=System180;
        // A null keystroke leaves the action without an accelerator.
        if(keystroke != null)
            putValue("AcceleratorKey", keystroke);
        mode = i;
    }

    /**
     * Only mode 1 does anything. Every other mode leaves the action inert.
     */
    public void actionPerformed(ActionEvent actionevent1)
    {
        if(mode == 1)
            owner.toggleOption(true);
    }

	final System180 owner;
    private int mode;
}
