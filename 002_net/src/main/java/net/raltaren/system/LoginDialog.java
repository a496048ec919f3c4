/*
 * Shows a modal login prompt around a LoginPanel and keeps what the user entered for the caller to
 * read afterwards. The first showDialog call wires the Login and Cancel buttons, lays out the
 * content pane and makes the dialog modal. Every call then centres and shows it, and
 * setVisible(true) blocks until a button listener hides it. After it returns, isCancelled,
 * getUsername and getPassword give the outcome: Cancel clears both values, while Login copies the
 * fields.
 */
package net.raltaren.system;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JDialog;

public class LoginDialog extends JDialog {
	private com.qualetec.gui.LoginPanel panel;
	private String username = null;
	private char[] password = null;
	private boolean built = false;
	private boolean cancelled = false;

	public LoginDialog(Frame owner) {
		super(owner);
	}

	public LoginDialog(Frame owner, String title, boolean model) {
		super(owner,title,model);
	}

	public boolean isDoubleBuffered() { return true; }

	protected void dialogInit() {
		super.dialogInit();
		panel = new com.qualetec.gui.LoginPanel();
	}    
	
	public boolean isCancelled() { return cancelled; }
	public String getUsername() { return username; }
	public char[] getPassword() { return password; }
	
	private void resizeToPanel() {
		Dimension d = panel.getPreferredSize();
		setSize(d.width,d.height+getInsets().top);
	}

	public void showDialog() {
		// Only the Cancel listener sets this flag, so it is reset here or an earlier cancel would
		// be reported again.
		cancelled = false;
		// Without the built guard, every call would register another pair of listeners and add the
		// panel to the content pane again.
		if (!built) {
			panel.getCancelButton().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					username = null;
					password = null;
					cancelled = true;
					setVisible(false);
				}
			});
			panel.getLoginButton().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					username = panel.getUsernameField().getText();
					password = panel.getPasswordField().getPassword();
					setVisible(false);
				}
			});
			
			getRootPane().setDefaultButton(panel.getLoginButton());
			
			Container content = getContentPane();
			content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
			content.add(panel);
			pack();
			pack();
			setModal(true);
			setResizable(false);
		}
		setLocationRelativeTo(null);
		setVisible(true);
		built = true;
	}
}
