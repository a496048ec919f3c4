/*
 * Swing action that prints a one-part Book. The part is a ReportPrintable with a white appearance,
 * the shared header image and the labels "NAME" and "DATE", laid out with the owner's current page
 * format. The job is named after the window title, and printing starts only if the user confirms
 * the print dialog.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.print.Book;
import java.awt.print.PrinterException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class PrintAction extends AbstractAction
{
    final System180 owner ;

    public PrintAction(System180 owner, String title, Icon icon, KeyStroke hotKey)
    {
        super(title, icon);
        this.owner = owner ;
        if(hotKey != null) putValue(ACCELERATOR_KEY, hotKey);
    }

    public void actionPerformed(ActionEvent e)
    {
        Book book = new Book();
        ReportPrintable body = new ReportPrintable(null, Appearances.create(Color.white, -1, -1), System180.headerImage, "NAME", "DATE");
        // Uses the format that PageSetupAction last stored on the owner.
        book.append(body, owner.pageFormat);

        owner.printJob.setPageable(book);
        owner.printJob.setJobName(owner.getTitle());

        // printDialog returns false on cancel, so nothing is printed; printer failures go to
        // System180.log.
        if(owner.printJob.printDialog())
            try { owner.printJob.print(); }
            catch(PrinterException e2)  { System180.log.println(e2); }
    }
}
