/*
 * Shows a bold title, a message area styled as a label and two buttons in a BorderLayout; the
 * title starts empty, and callers set the texts and wire the buttons through the getters.
 */
package com.qualetec.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A message with a title line, a wrapped message text, OK and an extra (cancel) button.
 */
public class MessagePanel extends JPanel {

    private JLabel titleLabel;
    private JTextArea messageLabel;
    private JButton okButton;
    private JButton extraButton;

    public MessagePanel() {
        initComponents();
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("com/qualetec/gui/Bundle");
        titleLabel = new JLabel();
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        // A text area instead of a label so long messages wrap; three rows by 30 columns fix its
        // preferred size.
        messageLabel = new JTextArea(3, 30);
        messageLabel.setEditable(false);
        // Not editable, not focusable and not opaque, so it reads like a label: no caret, no tab
        // stop, and the panel background shows through.
        messageLabel.setFocusable(false);
        messageLabel.setLineWrap(true);
        messageLabel.setWrapStyleWord(true);
        messageLabel.setOpaque(false);
        messageLabel.setFont(UIManager.getFont("Label.font"));
        okButton = new JButton(bundle.getString("MessagePanel.okButton.text"));
        extraButton = new JButton(bundle.getString("MessagePanel.extraButton.text"));

        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        setLayout(new BorderLayout(0, 8));
        add(titleLabel, BorderLayout.NORTH);
        add(messageLabel, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        // The extra button is added first, so OK sits rightmost.
        buttons.add(extraButton);
        buttons.add(okButton);
        add(buttons, BorderLayout.SOUTH);
    }

    public JLabel getTitleLabel() {
        return titleLabel;
    }

    public JTextArea getMessageLabel() {
        return messageLabel;
    }

    public JButton getOkButton() {
        return okButton;
    }

    public JButton getExtraButton() {
        return extraButton;
    }
}
