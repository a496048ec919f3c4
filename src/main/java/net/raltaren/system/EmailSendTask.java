/*
 * Worker that sends the bug report mail for SendAction and then updates the dialog controls.
 * sendMail returns null on success or a message to show. Success sets result to 0 and turns the
 * send button into a close button, so the next press in SendAction hides the dialog. Failure shows
 * the message and relabels the button for a retry.
 */
package net.raltaren.system;

import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.raltaren.util.Worker;

class EmailSendTask extends Worker
{
	final String messageId;
	final JProgressBar progressBar;
	final JTextArea statusArea;
	final JButton cancelButton;
	final JButton sendButton;
	final SendAction action;
	
	EmailSendTask(SendAction action,String msgid,JProgressBar progressBar,JTextArea statusArea,JButton cancelButton,JButton sendButton)
	{
		super();
		this.action=action;
		this.messageId=msgid;
		this.progressBar=progressBar;
		this.statusArea=statusArea;
		this.cancelButton=cancelButton;
		this.sendButton=sendButton;
	}
	@Override
	public Object construct()
	{
		// An unset smtp setting gives an empty host string.
		String host=System180.settings.getProperty("smtp","");
		String from="order@shop.example";
		// Cc comes before to in the argument order.
		final String msg=action.mailSender.sendMail(action.dialog.cc,action.dialog.to,action.dialog.subject,action.dialog.body,action.dialog.attachments,host,from,messageId);
		// The controls change on the event thread, once the send has returned.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Both branches stop the progress indicator and enable both buttons again; they
				// differ only in the status text, the button label and whether result becomes 0.
				if (msg!=null)
				{
					if (System180.isMac)
					{
						progressBar.setVisible(false);
					}
					else
					{
						progressBar.setIndeterminate(false);
					}
					statusArea.setText(msg);
					cancelButton.setEnabled(true);
					sendButton.setEnabled(true);
					sendButton.setText(ResourceBundle.getBundle("com/qualetec/gui/Bundle").getString("EmailStatusPanel.retryButton.text"));
				}
				else
				{
					action.dialog.result=0;
					if (System180.isMac)
					{
						progressBar.setVisible(false);
					}
					else
					{
						progressBar.setIndeterminate(false);
					}
					statusArea.setText(System180.messages.getString("sendMessage.success.msg"));
					cancelButton.setEnabled(true);
					sendButton.setEnabled(true);
					sendButton.setText(ResourceBundle.getBundle("com/qualetec/gui/Bundle").getString("EmailStatusPanel.closeButton.text"));
				}
			}
		});
		// Nothing is returned; the outcome reaches the dialog only through its controls and
		// result.
		return null;
	}
}
