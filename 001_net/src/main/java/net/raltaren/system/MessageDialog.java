/*
 * Shows a message in a modal dialog built from a MessagePanel. showMessage gives a plain notice
 * with OK only, and showAndGetResult asks a question with Yes and OK. Each builds the panel on the
 * first call only, and the button listeners write result and hide the dialog, which ends the
 * blocking setVisible call.
 */
package net.raltaren.system;

import com.qualetec.gui.MessagePanel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;

public class MessageDialog extends JDialog {

	String title = "";
	String message = "";
	/**
	 * Stays -1 until a button listener runs, and it is not reset between showings.
	 */
	int result = -1;
	private MessagePanel panel;
	private boolean initialized = false;

	public MessageDialog(Frame parent, String message)
	{
		super(parent);
		this.message = message;
	}

	public void showMessage()
	{
		// Only the first of showMessage or showAndGetResult to run builds the panel, so a later
		// call to the other one reuses those buttons and listeners.
		if (!initialized)
		{
			panel = new MessagePanel();
			panel.getTitleLabel().setText(title);
			panel.getMessageArea().setText(message);
			// A notice needs only OK, so the Yes button is hidden.
			panel.getYesButton().setVisible(false);
			JButton btn = panel.getOkButton();
			btn.addActionListener(new MessageOkListener(this));
			getRootPane().setDefaultButton(btn);
			Container contentPane = getContentPane();
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
			contentPane.add(panel);
			pack();

			pack();

			Dimension size = panel.getMessageArea().getPreferredSize();
			size = panel.getPreferredSize();
			
			// The top inset is added to the height so the window frame does not take space from
			// the panel's preferred height.
			setSize(size.width, size.height + getInsets().top);
			setModal(true);
			setResizable(false);

			initialized = true;
		}

		setLocationRelativeTo(null);
		setVisible(true);
	}


	public int showAndGetResult()
	{
		if (!initialized)
		{
			panel = new MessagePanel();
			panel.getTitleLabel().setText(title);
			panel.getMessageArea().setText(message);
			panel.getYesButton().addActionListener(new MessageYesListener(this));
			JButton btn = panel.getOkButton();
			btn.addActionListener(new MessageCancelListener(this));
			getRootPane().setDefaultButton(btn);
			Container contentPane = getContentPane();
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
			contentPane.add(panel);
			pack();

			pack();

			Dimension size = panel.getMessageArea().getPreferredSize();
			size = panel.getPreferredSize();

			setSize(size.width, size.height + getInsets().top);
			setModal(true);
			setResizable(false);

			initialized = true;
		}

		setLocationRelativeTo(null);
		setVisible(true);
		return result;
	}
}
