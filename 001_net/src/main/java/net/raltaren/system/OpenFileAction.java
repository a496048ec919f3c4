/*
 * Action bound to one file: triggering it has the owner read that file by its path and then hides
 * the start dialog.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class OpenFileAction extends AbstractAction {
                private File file;
                final System180 owner;

                public OpenFileAction(System180 system180, String text, Icon icon, File fileI) {
                    super(text, icon);
                    this.owner = system180;
                    file = fileI;
                }
                @Override public void actionPerformed(ActionEvent event) {
                    // The file is read before the dialog is hidden; the dialog is not
                    // null-checked, so it must already exist.
                    this.owner.readFile(file.getPath());
                    this.owner.startDialog.setVisible(false);
                }
            }
