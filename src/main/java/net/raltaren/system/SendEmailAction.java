package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import com.qualetec.gui.EmailStatusPanel;

/**
 * Send button action. The first click starts a SendTask, and a click once sent is set closes the
 * dialog.
 */
class SendEmailAction extends AbstractAction
{

    public SendEmailAction(System180 System180, String s, Order order1, String s1, String s2, String s3)
    {
        super(s);
        sent = false;
        owner=System180;
        order = order1;
        recipient = s1;
        contactName = s2;
        filePath = s3;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        EmailStatusPanel panel = owner.sendDialog.getPanel();
        // When sent, a ticked checkbox calls sendMail with the file path. IO errors are only
        // printed.
        if(sent)
        {
            owner.sendDialog.setVisible(false);
            if(panel.getExtraComponent().isSelected())
                try
                {
                    System180.openLink(filePath, "", true);
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
        } else
        {
            // Both buttons are disabled while the task runs. The progress bar becomes visible in
            // fast mode and indeterminate otherwise.
            JButton jbutton = panel.getCancelButton();
            jbutton.setEnabled(false);
            JButton jbutton1 = panel.getSendButton();
            jbutton1.setEnabled(false);
            JProgressBar jprogressbar = panel.getProgressBar();
            if(System180.fastMode)
                jprogressbar.setVisible(true);
            else
                jprogressbar.setIndeterminate(true);
            JTextArea jtextarea = panel.getStatusArea();
            SendTask sendtask = new SendTask(this, jtextarea, jbutton1, jbutton, jprogressbar);
            sendtask.start();
        }
    }

    final System180 owner;
    Order order;
    String recipient;
    String contactName;
    String filePath;
    boolean sent;
}
