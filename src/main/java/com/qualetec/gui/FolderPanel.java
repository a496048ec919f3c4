package com.qualetec.gui;

import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A folder entry: a toggle button that opens and closes the folder's contents.
 */
public class FolderPanel extends JPanel {

    private JToggleButton toggleButton;

    public FolderPanel() {
        toggleButton = new JToggleButton();
        toggleButton.setBorderPainted(false);
        toggleButton.setContentAreaFilled(false);
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 2));
        add(toggleButton);
    }

    public JToggleButton getToggleButton() {
        return toggleButton;
    }
}
