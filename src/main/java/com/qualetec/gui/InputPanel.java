/*
 * Puts a label, one text field and Cancel/OK into a BorderLayout; getValue and setValue pass text
 * straight to the field, and the caller attaches the button actions.
 */
package com.qualetec.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One value to enter, with OK and Cancel.
 */
public class InputPanel extends JPanel {

    private JLabel valueLabel;
    private JTextField valueField;
    private JButton okButton;
    private JButton cancelButton;

    public InputPanel() {
        initComponents();
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("com/qualetec/gui/Bundle");
        valueLabel = new JLabel(bundle.getString("InputPanel.valueLabel.text"));
        valueField = new JTextField(20);
        okButton = new JButton(bundle.getString("InputPanel.okButton.text"));
        cancelButton = new JButton(bundle.getString("InputPanel.cancelButton.text"));

        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // The label takes its preferred width on the west and the field takes the rest of the
        // width, with 8-pixel gaps.
        setLayout(new BorderLayout(8, 8));
        add(valueLabel, BorderLayout.WEST);
        add(valueField, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttons.add(cancelButton);
        buttons.add(okButton);
        add(buttons, BorderLayout.SOUTH);
    }

    public String getValue() {
        // Returns the text as typed, not trimmed; an untouched field gives an empty string.
        return valueField.getText();
    }

    public void setValue(String value) {
        valueField.setText(value);
    }

    public JButton getOkButton() {
        return okButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }
}
