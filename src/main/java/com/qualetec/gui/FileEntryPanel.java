/*
 * Stacks an empty button over a centred label; the caller sets the picture, the text and the
 * action through the getters.
 */
package com.qualetec.gui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A file entry: a picture button with the file's name under it.
 */
public class FileEntryPanel extends JPanel {

    private JButton button;
    private JLabel label;

    public FileEntryPanel() {
        button = new JButton();
        label = new JLabel();
        label.setHorizontalAlignment(SwingConstants.CENTER);
        // Two-pixel vertical gap; the button in the centre takes any extra space while the label
        // keeps its height.
        setLayout(new BorderLayout(0, 2));
        add(button, BorderLayout.CENTER);
        add(label, BorderLayout.SOUTH);
    }

    public JButton getButton() {
        return button;
    }

    public JLabel getLabel() {
        return label;
    }
}
