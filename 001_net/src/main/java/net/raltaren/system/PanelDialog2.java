/*
 * Builds a dialog that holds one of three panels, chosen by the constructor's mode: 0 gives a
 * toolbar whose buttons 1 to 5 send clicks to the owner frame when that frame is an
 * ActionListener, 1 gives a control panel and 2 gives an info panel. The panel is created in the
 * constructor but is only added and sized on the first display call. Later calls just center the
 * dialog and show it again.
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

import com.qualetec.gui.ControlPanel;
import com.qualetec.gui.InfoPanel;
import com.qualetec.gui.ToolbarPanel;

/**
 * 編集用ダイアログ２
 * 
 *
 */
public class PanelDialog2 extends JDialog {
	/**
	 * Makes display add the panel and fix the size only once, so repeated calls do not add the
	 * panel twice.
	 */
	private boolean initialized = false;
	private int mode;
	
	private ToolbarPanel toolbarPanel;
	private ControlPanel controlPanel;
	private InfoPanel infoPanel;
	
	/**
	 * コンストラクタ
	 */
	public PanelDialog2(final Frame owner, int mode) {
		super(owner);
		this.mode = mode;
		if (mode == 0) {
			toolbarPanel = new ToolbarPanel();
			// Indices 1 to 5 inclusive, the same range that updateButtonVisibility walks.
			for (int i = 1; i < 6; i++) {
				if (owner instanceof ActionListener) {
					toolbarPanel.getButton(i).addActionListener((ActionListener)owner);
				}
			}
		} else if (mode == 1) {
			controlPanel = new ControlPanel();
		} else if (mode == 2) {
			infoPanel = new InfoPanel();
		}
	}

	public JPanel getPanel() {
		// Any mode other than 0, 1 or 2 returns null.
		if (mode == 0) return toolbarPanel;
		if (mode == 1) return controlPanel;
		if (mode == 2) return infoPanel;
		return null;
	}
	
	/**
	 * Needs mode 0, the only mode that creates toolbarPanel.
	 */
	public void updateButtonVisibility() {
		for (int i = 5; i > 0; i--) {
			// ブランクを消す
			setButtonVisibility(toolbarPanel.getButton(i));
		}
	}
	
	private void setButtonVisibility(final JButton button) {
		// A blank button has an empty action command. Swing falls back to the label text when no
		// command was set, so a button with no label and no command is hidden too.
		if (button.getActionCommand().equals("")) {
			button.setVisible(false);
		} else {
			button.setVisible(true);
		}
	}
	

	/**
	 * 表示
	 */
	public void display() {
		if (initialized == false) {
			initialized = true;
			final Container contentPane = this.getContentPane();
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
			
			// This size is kept only when the mode matches none of the three panels; otherwise the
			// panel's preferred size replaces it.
			Dimension size = new Dimension(600, 400); //デフォルトサイズ
			
			if (mode == 0) {
				contentPane.add(toolbarPanel);
				size = toolbarPanel.getPreferredSize();
				
			} else if (mode == 1) {
				contentPane.add(controlPanel);
				size = controlPanel.getPreferredSize();
				
			} else if (mode == 2) {
				contentPane.add(infoPanel);
				size = infoPanel.getPreferredSize();
			}
			
			// サイズ確定
			pack();
			pack();
			// Insets are known once pack has made the window displayable. Adding the top inset
			// lets the title bar sit above the panel: a 300x200 panel with a 25-pixel top inset
			// gives a 300x225 window.
			setSize(size.width, size.height + this.getInsets().top);

			// Modality is set before setVisible, so setVisible(true) blocks the caller until the
			// dialog closes.
			this.setModal(true); // モーダル化
			this.setResizable(true); // リサイズ可とする
		}
		// This runs on every call, so the dialog is centered on the screen each time it is shown.
		this.setLocationRelativeTo(null);
		this.setVisible(true);
	}
	
	
}
