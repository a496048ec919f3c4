/*
 * Builds a bold heading, a read-only wrapping status area, a progress bar, the check box and the
 * Cancel and Send buttons, and hands each component to the caller. The caller sets the texts and
 * progress and wires the buttons; the panel adds no listeners of its own.
 */
package com.qualetec.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Status of an e-mail being sent: a heading, a status text, a progress bar, a check box (open the
 * document after sending) and the Send / Cancel buttons.
 */
public class EmailStatusPanel extends JPanel {

    private JLabel headingLabel;
    private JTextArea statusArea;
    private JProgressBar progressBar;
    private JCheckBox openDocumentBox;
    private JButton sendButton;
    private JButton cancelButton;

    public EmailStatusPanel() {
        initComponents();
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("com/qualetec/gui/Bundle");
        headingLabel = new JLabel(bundle.getString("EmailStatusPanel.sendLabel.text"));
        // Bold variant of the current label font.
        headingLabel.setFont(headingLabel.getFont().deriveFont(Font.BOLD));
        // Four rows by 32 columns set the preferred size of the scroll viewport; longer text
        // scrolls vertically.
        statusArea = new JTextArea(4, 32);
        statusArea.setEditable(false);
        // Wrapping at word boundaries keeps lines within the area's width, so no horizontal
        // scrolling is needed.
        statusArea.setLineWrap(true);
        statusArea.setWrapStyleWord(true);
        // The label font makes the status text look like a label rather than an editor.
        statusArea.setFont(UIManager.getFont("Label.font"));
        progressBar = new JProgressBar();
        openDocumentBox = new JCheckBox(bundle.getString("EmailStatusPanel.checkBox.text"));
        sendButton = new JButton(bundle.getString("EmailStatusPanel.sendButton.text"));
        cancelButton = new JButton(bundle.getString("EmailStatusPanel.cancelButton.text"));

        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        setLayout(new BorderLayout(0, 8));
        add(headingLabel, BorderLayout.NORTH);
        JPanel center = new JPanel();
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        JScrollPane scroll = new JScrollPane(statusArea);
        // In a vertical BoxLayout, children with different X alignments are offset against each
        // other; giving every child LEFT_ALIGNMENT lines them up on the left edge.
        scroll.setAlignmentX(LEFT_ALIGNMENT);
        center.add(scroll);
        center.add(Box.createVerticalStrut(8));
        progressBar.setAlignmentX(LEFT_ALIGNMENT);
        center.add(progressBar);
        openDocumentBox.setAlignmentX(LEFT_ALIGNMENT);
        center.add(openDocumentBox);
        add(center, BorderLayout.CENTER);
        // Right-aligned row with Cancel added before Send, so Send ends up rightmost.
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttons.add(cancelButton);
        buttons.add(sendButton);
        add(buttons, BorderLayout.SOUTH);
    }

    public JLabel getHeadingLabel() {
        return headingLabel;
    }

    public JTextArea getStatusArea() {
        return statusArea;
    }

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    public JCheckBox getOpenDocumentBox() {
        return openDocumentBox;
    }

    public JButton getSendButton() {
        return sendButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }
}
