/*
 * Action on the bug report send button with two roles, chosen by dialog.result. After a successful
 * send (0) it closes the dialog. Otherwise it locks the buttons, starts the progress indicator,
 * sets result to 1 and starts an EmailSendTask that finishes the send.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

class SendAction extends AbstractAction
{
	MailSender mailSender=new MailSender(Locale.GERMAN);
  final BugReportDialog dialog;
	public SendAction(BugReportDialog dialog,String text)
	{
	  super(text);
		this.dialog=dialog;
	}
	public void actionPerformed(ActionEvent e)
	{	
		if (dialog.result==0)
		{
			dialog.setVisible(false);
		}
		else
		{
			JButton cancelButton=dialog.panel.getCancelButton();
			JButton sendButton=dialog.panel.getSendButton();
			JProgressBar progressBar=dialog.panel.getProgressBar();
			JTextArea statusArea=dialog.panel.getStatusArea();
			cancelButton.setEnabled(false);
			sendButton.setEnabled(false);
			if (System180.isMac)
			{
				progressBar.setVisible(true);
			}
			else
			{
				progressBar.setIndeterminate(true);
			}
			int msgno=7885841;
			String host=System180.settings.getProperty("smtp","");
			String from="order@shop.example";
			String msgid=new Integer(msgno).toString();
			statusArea.setText("Connecting to "+host+"...");
			// Marks a send in progress; EmailSendTask sets 0 only on success, so a failed send
			// leaves 1 and the next press retries.
			dialog.result=1;
			new EmailSendTask(this,msgid,progressBar,statusArea,cancelButton,sendButton).start();
		}
	}
}
