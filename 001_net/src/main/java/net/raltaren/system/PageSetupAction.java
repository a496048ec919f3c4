/*
 * Swing action that shows the print job's page dialog seeded with the owner's current page format
 * and stores the returned format back on the owner, where PrintAction reads it.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class PageSetupAction extends AbstractAction
{
    final System180 owner;

    public PageSetupAction(System180 owner, String title, Icon icon, KeyStroke hotKey)
    {
        super(title, icon);
        this.owner = owner ;
        if(hotKey != null) putValue(ACCELERATOR_KEY, hotKey);
    }

    public void actionPerformed(ActionEvent e)
    {
        // PrinterJob.pageDialog returns the passed format unchanged when the user cancels, so
        // cancelling keeps the old setting.
        owner.pageFormat = owner.printJob.pageDialog(owner.pageFormat);
    }
}
