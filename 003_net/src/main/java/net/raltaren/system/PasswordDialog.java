/*
 * Modal, non-resizable dialog hosting a DialogPanel with OK and Cancel buttons, whose listeners
 * receive this dialog; getters expose text, password and confirmed.
 */
package net.raltaren.system;

import com.qualetec.gui.DialogPanel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JDialog;

public class PasswordDialog extends JDialog {

	DialogPanel panel;
	String text = null;
	char[] password = null;

	private boolean initialized = false;

	boolean confirmed = false;

	public PasswordDialog(Frame owner) {
		super(owner);
	}

	public PasswordDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	@Override
	public boolean isDoubleBuffered() {
		return true;
	}

	/**
	 * JDialog constructors call dialogInit, so panel exists before showDialog wires its buttons.
	 */
	@Override
	protected void dialogInit() {
		super.dialogInit();
		panel = new DialogPanel();
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public String getText() {
		return text;
	}

	public char[] getPassword() {
		return password;
	}

	private void resizeToContent() {
		Dimension dim = panel.getPreferredSize();
		setSize(dim.width, dim.height + getInsets().top);
	}

	public void showDialog() {
		confirmed = false;

		// Listeners and layout are set up only once; repeating this would add the panel again and
		// register duplicate listeners.
		if (!initialized) {
			panel.getOkButton().addActionListener(new OkListener2(this));
			panel.getCancelButton().addActionListener(new CancelListener2(this));
			getRootPane().setDefaultButton(panel.getOkButton());

			Container content = getContentPane();
			content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
			content.add(panel);

			pack();
			pack();

			setModal(true);
			setResizable(false);
		}
		
		setLocationRelativeTo( null );
		setVisible(true);
		// Set only after setVisible returns, which for this modal dialog is after it closes.
		initialized = true;
	}

}
