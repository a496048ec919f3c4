/*
 * Action that hides the owner's popup and then has the owner read a file that was fixed when the
 * action was built.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class OpenFileAction extends AbstractAction
{

    public OpenFileAction(System180 system180, String text, Icon icon, File file)
    {
        super(text, icon);
        owner = system180;
        this.file = file;
    }

    public void actionPerformed(ActionEvent e)
    {
        if(owner.popup != null)
            owner.popup.setVisible(false);
        // file must not be null, because getPath is called on it with no check.
        owner.readFile(file.getPath());
    }

    final System180 owner;
    private File file;
}
