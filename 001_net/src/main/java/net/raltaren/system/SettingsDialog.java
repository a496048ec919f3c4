/*
 * Wraps a SettingsPanel in a modal dialog and reports whether it was confirmed. showDialog saves
 * the panel's value, wires listeners and layout on the first call only, and blocks until
 * SettingsOkListener marks it confirmed or SettingsCancelListener restores the saved value.
 */
package net.raltaren.system;

import com.qualetec.gui.SettingsPanel;

import java.awt.Container;
import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JDialog;

public class SettingsDialog extends JDialog {

	SettingsPanel panel;
	private boolean initialized = false;
	boolean confirmed;
	String savedValue;

	public SettingsDialog(Frame parent)
	{
		super(parent);

		panel = new SettingsPanel();
	}

	public SettingsPanel getPanel()
	{
		return panel;
	}

	public boolean isConfirmed()
	{
		return confirmed;
	}

	public void showDialog()
	{
		// Cleared each time so a prior confirmation is not reported again.
		confirmed = false;
		savedValue = panel.getValue();

		if (!initialized)
		{
			panel.getSecondaryButton().addActionListener(new SettingsOkListener(this));
			// The default button cancels, so pressing Enter leaves isConfirmed false and puts
			// back the saved value.
			panel.getDefaultButton().addActionListener(new SettingsCancelListener(this));
			getRootPane().setDefaultButton(panel.getDefaultButton());

			Container contentPane = getContentPane();
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
			contentPane.add(panel);
			setModal(true);
			setResizable(false);

			initialized = true;
		}

		setLocationRelativeTo(null);
		setVisible(true);
	}
}
