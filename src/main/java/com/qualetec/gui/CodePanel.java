/*
 * Lays out the code and tag fields as two labelled rows of a grid and hands the code label and
 * both fields to callers through getters; the panel stores no values and checks nothing itself.
 */
package com.qualetec.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The code of a contact (checked before saving; its label names the field in the message) and a
 * short tag.
 */
public class CodePanel extends JPanel {

    private JLabel codeLabel;
    private JTextField codeField;
    private JLabel tagLabel;
    private JTextField tagField;

    public CodePanel() {
        initComponents();
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("com/qualetec/gui/Bundle");
        codeLabel = new JLabel(bundle.getString("CodePanel.codeLabel.text"));
        codeField = new JTextField(20);
        tagLabel = new JLabel(bundle.getString("CodePanel.tagLabel.text"));
        tagField = new JTextField(20);

        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // One constraints object is reused for all four components, so each setting carries over
        // to the later adds until it is changed.
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;
        add(codeLabel, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(codeField, c);
        // On the second row, fill and weight are reset for the tag label; without this it would
        // stretch like the code field.
        c.gridy = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        add(tagLabel, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(tagField, c);
    }

    public JLabel getCodeLabel() {
        return codeLabel;
    }

    public JTextField getCodeField() {
        return codeField;
    }

    public JTextField getTagField() {
        return tagField;
    }
}
