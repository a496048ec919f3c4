package net.raltaren.system;

import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import net.raltaren.util.Worker;

/**
 * Sends the order mail of a SendEmailAction in the background: from the sender address to the
 * address shown in the send dialog, with the order PDF and the order's design file attached,
 * over the SMTP server of the settings "smtp", "smtpUsername" and "smtpPassword". The status area
 * shows the error or the success; after a success the send button closes the dialog.
 */
class SendTask extends Worker
{
	final SendEmailAction action;
	final JTextArea statusArea;
	final JButton sendButton;
	final JButton cancelButton;
	final JProgressBar progressBar;

	SendTask(SendEmailAction action, JTextArea statusArea, JButton sendButton, JButton cancelButton, JProgressBar progressBar)
	{
		super();
		this.action = action;
		this.statusArea = statusArea;
		this.sendButton = sendButton;
		this.cancelButton = cancelButton;
		this.progressBar = progressBar;
	}

	@Override
	public Object construct()
	{
		String design = System180.dataDir.getPath() + File.separator + "Orders" + File.separator + action.order.getNumber();
		String[] files = new File(design).exists() ? new String[] {action.filePath, design} : new String[] {action.filePath};
		return new MailSender(System180.locale).sendMail(action.recipient, action.contactName,
				System180.messages.getString("sendOrder.subject") + " - " + action.order.getNumber(),
				System180.messages.getString("sendOrder.body"), files,
				System180.settings.getProperty("smtp", ""), System180.settings.getProperty("smtpUsername", ""),
				System180.settings.getProperty("smtpPassword", ""));
	}

	@Override
	public void done()
	{
		String msg = (String) get();
		progressBar.setIndeterminate(false);
		cancelButton.setEnabled(true);
		sendButton.setEnabled(true);
		ResourceBundle bundle = ResourceBundle.getBundle("com/qualetec/gui/Bundle");
		if (msg != null)
		{
			statusArea.setText(msg);
			sendButton.setText(bundle.getString("EmailStatusPanel.retryButton.text"));
		}
		else
		{
			action.sent = true;
			statusArea.setText(System180.messages.getString("sendMessage.success.msg"));
			sendButton.setText(bundle.getString("EmailStatusPanel.closeButton.text"));
		}
	}
}
