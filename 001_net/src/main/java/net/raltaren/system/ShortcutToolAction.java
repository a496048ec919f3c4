/*
 * A Swing action holding a name, an icon and an accelerator key when one is supplied;
 * actionPerformed has no body, so invoking it does nothing.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * A keyboard shortcut action
 */
public class ShortcutToolAction extends AbstractAction {

    final Appearances viewer;
    
    public ShortcutToolAction(Appearances viewer, String name, Icon icon, KeyStroke key) {
        super(name, icon);
        this.viewer = viewer;
        if( key != null ) {
            this.putValue(Action.ACCELERATOR_KEY, key);
        }
    }

  public void actionPerformed(ActionEvent ev) {
      
  }

}
