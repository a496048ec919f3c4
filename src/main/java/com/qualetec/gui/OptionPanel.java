/*
 * Stacks a labelled text field and a check box above right-aligned Cancel and OK buttons. getValue
 * and setValue wrap the field's text, and the check box and buttons are handed to the caller to
 * read and wire.
 */
package com.qualetec.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One value to enter and a check box, with OK and Cancel.
 */
public class OptionPanel extends JPanel {

    private JLabel valueLabel;
    private JTextField valueField;
    private JCheckBox checkBox;
    private JButton okButton;
    private JButton cancelButton;

    public OptionPanel() {
        initComponents();
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("com/qualetec/gui/Bundle");
        valueLabel = new JLabel(bundle.getString("OptionPanel.valueLabel.text"));
        valueField = new JTextField(20);
        checkBox = new JCheckBox(bundle.getString("OptionPanel.checkBox.text"));
        okButton = new JButton(bundle.getString("OptionPanel.okButton.text"));
        cancelButton = new JButton(bundle.getString("OptionPanel.cancelButton.text"));

        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        setLayout(new BorderLayout(8, 8));
        // Inner BorderLayout keeps the label at its preferred width and stretches the field over
        // the rest of the width, with an 8-pixel gap.
        JPanel value = new JPanel(new BorderLayout(8, 0));
        value.add(valueLabel, BorderLayout.WEST);
        value.add(valueField, BorderLayout.CENTER);
        JPanel center = new JPanel();
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        // Both stacked items use the same left alignment so the vertical BoxLayout does not offset
        // one against the other.
        value.setAlignmentX(LEFT_ALIGNMENT);
        checkBox.setAlignmentX(LEFT_ALIGNMENT);
        center.add(value);
        center.add(checkBox);
        add(center, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttons.add(cancelButton);
        buttons.add(okButton);
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Returns the field's text unchanged; an untouched field gives an empty string.
     */
    public String getValue() {
        return valueField.getText();
    }

    public void setValue(String value) {
        valueField.setText(value);
    }

    public JCheckBox getCheckBox() {
        return checkBox;
    }

    public JButton getOkButton() {
        return okButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }
}
