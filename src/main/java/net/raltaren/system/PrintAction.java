/*
 * Prints a captured image of the current view as a single page, using the owner's printer job and
 * page format. The page is built with a white background, the footer image and the fixed texts
 * NAME and DATE. The print dialog is then shown, and the job runs only if the user confirms.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.print.Book;
import java.awt.print.PrinterException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * A print action that prints the current drawing.
 *
 */
public class PrintAction extends AbstractAction
{

    final System180 owner;

    public PrintAction(final System180 owner, final String name, final Icon icon, final KeyStroke accelerator)
    {
        super(name, icon);
        this.owner = owner;
        if (accelerator != null)
        {
            putValue(ACCELERATOR_KEY, accelerator);
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // use a book so the page format from the setup dialog is applied
        Book pages = new Book();
        pages.append(new ReportPrintable(null, AppearanceFactory.captureImage(Color.white, -1, -1), System180.footerImage, "NAME", "DATE"), owner.pageFormat);
        owner.printerJob.setPageable(pages);
        owner.printerJob.setJobName(owner.getTitle());

        // printDialog returns false when the user cancels, and then nothing is printed.
        if (owner.printerJob.printDialog())
        {
            try
            {
                owner.printerJob.print();
            }
            catch (PrinterException exception)
            {
                // A print failure is only written to the log, and the user gets no message.
                System180.log.println(exception);
            }
        }
    }

}
