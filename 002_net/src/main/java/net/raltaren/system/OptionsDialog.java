/*
 * Builds a dialog around one of three panels chosen by mode: 0 a toolbar of buttons, 1 a settings
 * panel, 2 a preview panel. The constructor creates only that panel. showDialog adds it and sizes
 * the dialog on its first call, then shows it modally. refreshButtons works only in mode 0.
 */
package net.raltaren.system;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import com.qualetec.gui.PreviewPanel;
import com.qualetec.gui.SettingsPanel;
import com.qualetec.gui.ToolbarPanel;

public class OptionsDialog extends JDialog {
	/**
	 * Set by the first showDialog call so the panel is added and the size fixed once; later calls
	 * only re-centre and show.
	 */
	private boolean initialized = false;
	private int mode;
	private ToolbarPanel buttonPanel;
	private SettingsPanel settingsPanel;
	private PreviewPanel previewPanel;

	public OptionsDialog(Frame owner, int mode) {
		super(owner);
		this.mode = mode;

		if (mode == 0) {
			buttonPanel = new ToolbarPanel();
			// Buttons 1 to 5 are wired to the owner, and only when the owner is an ActionListener.
			for (int i = 1; i < 6; i++) {
				if (owner instanceof ActionListener)
					buttonPanel.getButton(i).addActionListener(
							(ActionListener) owner);
			}

		} else if (mode == 1) {
			settingsPanel = new SettingsPanel();
		} else if (mode == 2) {
			previewPanel = new PreviewPanel();
		}
	}

	public JPanel getPanel() {
		if (mode == 0)
			return buttonPanel;
		else if (mode == 1)
			return settingsPanel;
		else if (mode == 2)
			return previewPanel;
		else
			return null;
	}

	/**
	 * Requires mode 0, the only mode that creates buttonPanel.
	 */
	public void refreshButtons() {
		for (int i = 5; i > 0; i--) {
			setButtonVisibility(buttonPanel.getButton(i));
		}
	}

	private void setButtonVisibility(JButton b) {
		if (b.getActionCommand().length() == 0)
			b.setVisible(false);
		else
			b.setVisible(true);
	}

	public void showDialog() {
		if (!initialized) {
			initialized = true;
			Container c = getContentPane();
			c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
			Dimension insetsAwarePreferredSize = new Dimension(600, 400);
			if (mode == 0) {
				c.add(buttonPanel);
				insetsAwarePreferredSize = new Dimension(650, 552);
				setResizable(false);
			} else if (mode == 1) {
				c.add(settingsPanel);
				insetsAwarePreferredSize = settingsPanel.getPreferredSize();
				setResizable(true);
			} else if (mode == 2) {
				c.add(previewPanel);
				insetsAwarePreferredSize = previewPanel.getPreferredSize();
				setResizable(true);
			}
			// pack makes the dialog displayable, so getInsets then returns the real title-bar
			// height; adding insets.top keeps the panel its full height, e.g. mode 0 ends up 650
			// wide and 552 plus that inset tall.
			pack();
			setSize(insetsAwarePreferredSize.width,
					insetsAwarePreferredSize.height + getInsets().top);
			setModal(true);
		}

		// A null component centres the dialog on the screen, on every call.
		setLocationRelativeTo(null);
		setVisible(true); // blocks until the dialog is hidden, as it is modal
	}

}
