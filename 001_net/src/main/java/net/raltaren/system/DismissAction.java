/*
 * Hides the owner's start dialog when one exists, then has the owner dismiss its dialog. An
 * optional key stroke becomes the accelerator.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class DismissAction extends AbstractAction {
      final System180 owner;
      public DismissAction(System180 system180, String text, Icon icon, KeyStroke ks) {
                super(text, icon);
                this.owner = system180;
                // A null key stroke leaves the action without an accelerator.
                if (ks != null) {
                    putValue(ACCELERATOR_KEY, ks);
                }
            }
            @Override public void actionPerformed(ActionEvent event) {
                // The start dialog may not exist yet, so it is hidden only when present.
                if (this.owner.startDialog != null) {
                    this.owner.startDialog.setVisible(false);
                }
                this.owner.dismissDialog();
            }
        }
