package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

class RefreshAction extends AbstractAction
{

    public RefreshAction(System180 Item, String s, KeyStroke keystroke)
    {
        super(s);
        owner=Item;
        if(keystroke != null)
            putValue("AcceleratorKey", keystroke);
    }

    /**
     * Reloads everything with true. A null keystroke leaves no accelerator.
     */
    public void actionPerformed(ActionEvent actionevent1)
    {
        owner.reloadAll(true);
    }

	final System180 owner;
}
