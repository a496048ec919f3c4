/*
 * Swing action bound to one stored path. It hides the owner's path dialog and then opens the path
 * through the static System180.openPath; an IOException is printed, not passed on.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

// *********************************************************************************
class OpenPathAction extends AbstractAction {

    String path;
    final System180 owner;

    public OpenPathAction(System180 owner, String title, String path) {
        super(title);
        this.owner = owner;
        this.path = path;
    }

    public void actionPerformed(ActionEvent e) {
        // The dialog is hidden before the null check, so a null path still closes it.
        owner.pathDialog.setVisible(false);
        if(path != null)
            try {
                System180.openPath(path, "", true);
            } catch (IOException eio) {
                eio.printStackTrace();
            }
    }
}
