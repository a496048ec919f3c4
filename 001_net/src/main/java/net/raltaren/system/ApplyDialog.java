/*
 * Wraps an ApplyPanel in a modal dialog and reports whether the user confirmed it. showDialog
 * snapshots the panel's value and check state, wires listeners and layout on the first call only,
 * then blocks in setVisible until a listener hides the dialog: ApplyOkListener sets confirmed, and
 * ApplyCancelListener puts the snapshot back.
 */
package net.raltaren.system;

import java.awt.Container;
import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JDialog;

public class ApplyDialog extends JDialog {

	com.qualetec.gui.ApplyPanel panel;
	private boolean initialized = false;
	boolean confirmed;
	String savedValue;
    boolean savedChecked;

    public ApplyDialog(Frame parent)
	{
		super(parent);

		panel = new com.qualetec.gui.ApplyPanel();
	}

	public com.qualetec.gui.ApplyPanel getPanel()
	{
		return panel;
	}

	public boolean isConfirmed()
	{
		return confirmed;
	}

	public void showDialog()
	{
		// Cleared on every call so that an earlier confirmation is not reported again.
		confirmed = false;
		savedValue = panel.getValue();
        savedChecked = panel.getCheckBox().isSelected();
		
		if (!initialized)
		{
			panel.getSecondaryButton().addActionListener(new ApplyOkListener(this));
			// The default button cancels, so pressing Enter leaves isConfirmed false and puts
			// back the saved value and check state.
			panel.getDefaultButton().addActionListener(new ApplyCancelListener(this));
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
