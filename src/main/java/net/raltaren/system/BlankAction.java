/*
 * Action with a label and an accelerator whose actionPerformed is empty, so triggering it by any
 * means does nothing.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

class BlankAction extends AbstractAction {
      final System180 owner;

	
		public BlankAction(System180 system180, String text, KeyStroke stroke) {
                    super(text);
                    this.owner = system180;
                    putValue(ACCELERATOR_KEY, stroke);
                }
                @Override public void actionPerformed(ActionEvent event) {
                }
            }
