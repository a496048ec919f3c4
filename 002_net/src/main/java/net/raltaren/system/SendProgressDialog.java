/*
 * Shows a progress dialog wrapped around a ProgressPanel whose header and message text callers set
 * here. The panel is laid out and its cancel button wired on the first showDialog call only; later
 * calls re-centre and show it again. showDialog returns the stored result once setVisible(true)
 * returns, which for a modal dialog is after it has been hidden.
 */
package net.raltaren.system;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JProgressBar;

import com.qualetec.gui.ProgressPanel;

public class SendProgressDialog extends JDialog {
	private ProgressPanel contentPanel;
	
	private boolean built = false;
	
	private String recipient; 
	private String sender; 
	private String subject; 
	private String body; 
	private String[] attachments;
	
	public SendProgressDialog(Frame owner) {
		super(owner);
		
		setTitle("");
		
		contentPanel = new ProgressPanel();
	}
	
	/**
	 * Unlike the one-argument form, hides the detail component, then hides the progress bar when
	 * System180.isMac is set and otherwise makes it determinate.
	 */
	public SendProgressDialog(Frame owner, String title) {
		super(owner, title);

		contentPanel = new ProgressPanel();
		contentPanel.getDetailComponent().setVisible(false);
		JProgressBar bar = contentPanel.getProgressBar();
		if ( System180.isMac )
			bar.setVisible(false);
		else
			bar.setIndeterminate(false);
	}
	
	public void setHeader(String text) {
		contentPanel.getHeaderLabel().setText(text);
	}
	
	public void setMessage(String text) {
		contentPanel.getMessageLabel().setText(text);
	}
	
	public void setRecipient(String address) {
		recipient = address;
	}
	
	public void setSender(String address) {
		sender = address;
	}
	
	public void setSubject(String text) {
		subject = text;
	}
	
	public void setBody(String text) {
		body = text;
	}
	
	public void setAttachments(String[] files) {
		attachments = files;
	}
	
	public ProgressPanel getPanel() {
		return contentPanel;
	}
	
	int result = 2;
	
	public int showDialog(boolean modal) {
		// Runs once, so repeated calls add no second cancel listener and do not add the panel
		// twice.
		if ( !built ) {
			built = true;
			
			// init listeners
			contentPanel.getCancelButton().addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent ev) {
					result = 2;
					setVisible(false);
				}
			});
			
			getRootPane().setDefaultButton(contentPanel.getDefaultButton());
			
			// register panel
			Container c = getContentPane();
			c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
			c.add(contentPanel);
			
			// for mac
			contentPanel.getProgressBar()
					.putClientProperty("JProgressBar.style", "circular");

			pack();
			pack();
			
	        contentPanel.getMessageLabel().getPreferredSize();
	        
	        Dimension dim = contentPanel.getPreferredSize();
			// The panel's preferred size plus the top inset, replacing the size pack chose.
			setSize(dim.width, dim.height + getInsets().top);
			
			// Modality is fixed here, so the flag passed on later calls has no effect.
			setModal(modal);
			setResizable(false);
		}
		
		result = 2;
		
		setLocationRelativeTo(null);
		setVisible(true);
		
		return result;
	}
}
