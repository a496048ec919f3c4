/*
 * Modal, non-resizable dialog that wraps one ContentPanel laid out lazily. showDialog runs
 * layoutContent on first use, then centers the dialog on screen and shows it.
 */
package net.raltaren.system;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JDialog;

import com.qualetec.gui.ContentPanel;

public class PanelDialog extends JDialog {
	private ContentPanel panel;
	private boolean packed = false;

	public PanelDialog(Frame owner) {
		super(owner);
		setTitle("");
		panel = new ContentPanel(); 
	}
	
	/**
	 * @return the inner panel of this dialog
	 */
	public ContentPanel getPanel() {
		return panel;
	}

	public void layoutContent() {
		Container container = getContentPane();
		container.setLayout(new BoxLayout(container,BoxLayout.Y_AXIS));
		container.add(panel);
		pack();
		pack(); // do it twice
		
		Dimension dim = panel.getPreferredSize(); 
		// The size is then set from the panel's preferred size plus the top inset, replacing the
		// packed size; for example, a 300x200 panel with a 30-pixel top inset gives 300x230.
		setSize(dim.width,dim.height+getInsets().top);
		setModal(true);
		setResizable(false);
        packed = true;
	}
	
	/**
	 * @return true if layoutContent() has been called 
	 */
	public boolean isPacked() {
		return packed;
	}
	
	public void showDialog() {
        if (!packed) layoutContent();
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
}
