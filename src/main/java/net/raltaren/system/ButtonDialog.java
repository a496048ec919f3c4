/*
 * A modal dialog that shows one of three panels, picked by flag bits: bit 1 gives a template
 * panel, bit 2 a model panel, and neither gives a toolbar whose buttons 1 to 5 report to the
 * parent frame if it listens for actions. The content pane is built once, on the first showDialog
 * call; later calls only center and show it.
 */
package net.raltaren.system;

import com.qualetec.gui.ToolbarPanel;
import com.qualetec.gui.ModelPanel;
import com.qualetec.gui.TemplatePanel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class ButtonDialog extends JDialog {

	private boolean initialized = false;
	private int flags;

	private ToolbarPanel buttonBar;
	private TemplatePanel templatePanel;
	private ModelPanel modelPanel;

	public ButtonDialog(Frame parent, int flag) {
		super(parent);
		flags = flag;
		// Bit 1 wins over bit 2, so flag 3 builds only the template panel and the other two fields
		// stay null.
		if ((flags&1) != 0 ) templatePanel = new TemplatePanel();
		else if ((flags&2) != 0 ) modelPanel = new ModelPanel();
		else {
			buttonBar = new ToolbarPanel();
			// アクションリスナ登録
			for (int i=1; i<6; i++) {
				if (parent instanceof ActionListener)	buttonBar.getButton(i).addActionListener((ActionListener)parent);
			}
		}
	}

	public JPanel getPanel() {
		if ((flags & 1) != 0) return templatePanel;
		else if ((flags & 2) != 0) return modelPanel;
		return buttonBar;
	}
	
	/**
	 * Needs the toolbar variant, since buttonBar is null when either bit is set.
	 */
	public void refreshButtons() {
		for (int i=5; i>0; i--) {
			updateButtonVisibility(buttonBar.getButton(i));
		}
	}

	public void setIcon2(ImageIcon icon) {
		buttonBar.getIconComponent().setIcon(icon);
	}

	private void updateButtonVisibility(JButton button) {
		String command = button.getActionCommand();
		// A button with an empty action command is hidden.
		if (command.length() == 0) button.setVisible(false);
		else button.setVisible(true);
	}

	public void showDialog() {
		if (!initialized) {
			initialized = true;
			Container cp = getContentPane();
			cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));

			Dimension d = new Dimension(600, 400);
			if ((flags&1) != 0) {
				cp.add(templatePanel);
				d = templatePanel.getPreferredSize();
				setResizable(true);
			} else if ((flags&2) != 0) {
				cp.add(modelPanel);
				d = modelPanel.getPreferredSize();
				setResizable(true);
			} else {
				cp.add(buttonBar);
				d = new Dimension(650, 552);
				setResizable(false);
			}
			pack();
			// The top inset is added to the height so the title bar does not cover the content.
			setSize(d.width,d.height+getInsets().top);
			setModal(true);
		}
		setLocationRelativeTo(null);
		setVisible(true);
	}

}
