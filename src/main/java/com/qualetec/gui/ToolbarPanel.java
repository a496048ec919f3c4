package com.qualetec.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A picture with a row of six buttons (0 to 5) under it. The dialog that shows the panel gives the
 * buttons their text and action command.
 */
public class ToolbarPanel extends JPanel {

    private JLabel iconComponent;
    private JButton[] buttons = new JButton[6];

    public ToolbarPanel() {
        initComponents();
    }

    private void initComponents() {
        iconComponent = new JLabel();
        iconComponent.setHorizontalAlignment(SwingConstants.CENTER);
        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new JButton();
            buttonRow.add(buttons[i]);
        }
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        setLayout(new BorderLayout());
        add(iconComponent, BorderLayout.CENTER);
        add(buttonRow, BorderLayout.SOUTH);
    }

    public JButton getButton(int i) {
        return buttons[i];
    }

    public JLabel getIconComponent() {
        return iconComponent;
    }
}
