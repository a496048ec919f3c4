/*
 * Runs the owner's executeCommand each time it is triggered. The action carries a label, an icon
 * and, when a key stroke is supplied, that stroke as its accelerator.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

class ExecuteAction extends AbstractAction {
      final System180 owner;

			public ExecuteAction(System180 system180, String text, Icon icon, KeyStroke ks) {
                        super(text, icon);
                        this.owner = system180;
                        // Null key strokes are skipped, so no accelerator entry is stored.
                        if(ks != null) {
                        	putValue(ACCELERATOR_KEY, ks);
                        }
                    }
                    @Override public void actionPerformed(ActionEvent event) {
                        this.owner.executeCommand();
                    }
                }
