/*
 * Swing action with a title, an icon and an optional accelerator that passes the static
 * System180.selectedItem, as it stands at activation time, to the owner's selectItem.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

// *********************************************************************************
public class SelectItemAction extends AbstractAction {

    final System180 owner;

    public SelectItemAction(System180 owner, String title, Icon icon, KeyStroke hotKey) {
        super(title, icon);
        this.owner = owner;
        if(hotKey != null) putValue(ACCELERATOR_KEY, hotKey);
    }

    public void actionPerformed(ActionEvent e) {
        owner.selectItem(System180.selectedItem);
    }
}
