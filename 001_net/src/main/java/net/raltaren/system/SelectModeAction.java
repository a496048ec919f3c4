/*
 * Action that carries a fixed mode number. Triggering it hides the owner's start dialog, if
 * present, and then asks the owner to select that mode.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class SelectModeAction extends AbstractAction {
            int mode;
            final System180 owner;

            public SelectModeAction(System180 system180, String text, Icon icon, KeyStroke ks, int modeI) {
                super(text, icon);
                this.owner = system180;
                // Without a key stroke, no accelerator is set.
                if (ks != null) {
                    putValue(ACCELERATOR_KEY, ks);
                }
                // The mode is fixed for the action's life and passed unchanged to selectMode.
                mode = modeI;
            }
            
            @Override public void actionPerformed(ActionEvent event) {
                if (this.owner.startDialog != null) {
                    this.owner.startDialog.setVisible(false);
                }
                this.owner.selectMode(mode);
            }
        }
