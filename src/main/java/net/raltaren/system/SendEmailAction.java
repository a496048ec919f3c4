/*
 * Drives the send button of owner.sendDialog. SendOrderAction builds it with the order, the
 * recipient address, the address shown in the prompt and the PDF path. Before sending, it locks
 * the dialog and hands itself and the status widgets to an OrderSubmitTask. This class only reads
 * the sent flag, which starts false.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import com.qualetec.gui.EmailStatusPanel;

/**
 * Send button action. The first click starts an OrderSubmitTask, and a click once sent is set closes the
 * dialog.
 */
class SendEmailAction extends AbstractAction
{

    /**
     * contactName receives the address that SendOrderAction shows in its heading. filePath
     * receives the PDF path, which is the file that is opened after sending.
     */
    public SendEmailAction(System180 system180, String name, Order order, String recipient, String contactName, String filePath)
    {
        super(name);
        sent = false;
        owner=system180;
        this.order = order;
        this.recipient = recipient;
        this.contactName = contactName;
        this.filePath = filePath;
    }

    public void actionPerformed(ActionEvent event)
    {
        EmailStatusPanel panel = owner.sendDialog.getPanel();
        // When sent, a ticked checkbox opens the file at the file path. IO errors are only
        // printed.
        if(sent)
        {
            owner.sendDialog.setVisible(false);
            if(panel.getOpenDocumentBox().isSelected())
                try
                {
                    System180.openLink(filePath, "", true);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
        } else
        {
            // Both buttons are disabled so the dialog cannot be cancelled and a second task cannot
            // be started while this one runs.
            JButton cancelButton = panel.getCancelButton();
            cancelButton.setEnabled(false);
            JButton sendButton = panel.getSendButton();
            sendButton.setEnabled(false);
            JProgressBar progressBar = panel.getProgressBar();
            // This is the reverse of SendOrderAction's setup: in fast mode the bar was hidden and
            // is now shown. Otherwise it switches from determinate to indeterminate.
            if(System180.fastMode)
                progressBar.setVisible(true);
            else
                progressBar.setIndeterminate(true);
            JTextArea statusArea = panel.getStatusArea();
            // The task gets this action, so it has access to the order data in the fields below.
            OrderSubmitTask sendTask = new OrderSubmitTask(this, statusArea, sendButton, cancelButton, progressBar);
            sendTask.start();
        }
    }

    final System180 owner;
    Order order;
    String recipient;
    String contactName;
    String filePath;
    /**
     * Only read here. The send branch runs for as long as it stays false.
     */
    boolean sent;
}
