/*
 * Dialog around an email status panel for sending a bug report. Callers set recipients, subject,
 * body and attachments, and then showDialog builds the layout once and shows it. SendAction,
 * EmailSendTask and DialogCloseListener3 write result, which showDialog returns. Only the titled
 * constructor hooks the send button to a SendAction.
 */
package net.raltaren.system;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JProgressBar;

public class BugReportDialog extends JDialog
{
	com.qualetec.gui.EmailStatusPanel panel;
	private boolean initialized=false;
	String to;
	String cc;
	String subject;
	String body="";
	String[] attachments;
	// 0 = sent, 1 = connecting, 2 = cancelled
	int result=2;
	public BugReportDialog(Frame frame)
	{
		super(frame);
		setTitle("");
		panel=new com.qualetec.gui.EmailStatusPanel();
	}
	public BugReportDialog(Frame frame,String title)
	{
		super(frame,title);
		panel=new com.qualetec.gui.EmailStatusPanel();
		panel.getOpenDocumentBox().setVisible(false);
		JProgressBar bar=panel.getProgressBar();
		// On Mac the idle bar is hidden; elsewhere it stays visible but determinate. SendAction
		// and EmailSendTask follow the same split.
		if (System180.isMac)
		{
			bar.setVisible(false);
		}
		else
		{
			bar.setIndeterminate(false);
		}
		panel.getSendButton().setAction(
		new SendAction(this,ResourceBundle.getBundle("com/qualetec/gui/Bundle").getString("EmailStatusPanel.sendButton.text")));
	}
	public void setHeading(String heading)
	{
		panel.getHeadingLabel().setText(heading);
	}
	public void setStatusText(String text)
	{
		panel.getStatusArea().setText(text);
	}
	public void setTo(String to)
	{
		this.to=to;
	}
	public void setCc(String cc)
	{
		this.cc=cc;
	}
	public void setSubject(String subject)
	{
		this.subject=subject;
	}
	public void setBody(String body)
	{
		this.body=body;
	}
	public void setAttachments(String[] attachments)
	{
		this.attachments=attachments;
	}
	public com.qualetec.gui.EmailStatusPanel getPanel()
	{
		return panel;
	}	
	public int showDialog(boolean isModal)
	{
		// Layout and listeners are added only on the first call, so showing again does not stack a
		// second close listener or panel.
		if(!initialized){
			initialized=true;
			panel.getCancelButton().addActionListener(new DialogCloseListener3(this));
			getRootPane().setDefaultButton(panel.getSendButton());
			Container container=getContentPane();
			container.setLayout(new BoxLayout(container,BoxLayout.Y_AXIS));
			container.add(panel);
			panel.getProgressBar().putClientProperty("JProgressBar.style","circular");
			pack();
			pack();
			Dimension d=panel.getStatusArea().getPreferredSize();
			d=panel.getPreferredSize();
			setSize(d.width,d.height+getInsets().top);
			setModal(isModal);
			setResizable(false);
		}
		// Reset so that closing the window without sending reads as cancelled.
		result=2;
		setLocationRelativeTo(null);
		// When modal this blocks until the dialog is hidden; when not modal, result comes back at
		// once as 2.
		setVisible(true);
		return result;
	}
}
