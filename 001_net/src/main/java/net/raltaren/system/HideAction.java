/*
 * Hides the owner's start dialog and then restores the owner's selection. The dialog is not
 * null-checked here, so it must already have been created.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class HideAction extends AbstractAction {
      final System180 owner;

		public HideAction(System180 system180, String text, Icon icon) {
                        super(text, icon);
                        this.owner = system180;
                    }
                    @Override public void actionPerformed(ActionEvent event) {
                        this.owner.startDialog.setVisible(false);
                        this.owner.restoreSelection();
                    }
                }
