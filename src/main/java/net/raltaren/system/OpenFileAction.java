package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class OpenFileAction extends AbstractAction
{

    public OpenFileAction(System180 System180, String s, Icon icon, File file)
    {
        super(s, icon);
        owner = System180;
        this.file = file;
    }

    /**
     * Closes any open popup, then loads the file given at construction by its path.
     */
    public void actionPerformed(ActionEvent actionevent1)
    {
        if(owner.popup != null)
            owner.popup.setVisible(false);
        owner.readFile(file.getPath());
    }

    final System180 owner;
    private File file;
}
