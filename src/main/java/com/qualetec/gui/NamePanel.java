/*
 * Lays out four labelled text fields as rows of a two-column grid through one helper and hands the
 * fields out through getters; no values are kept or checked here.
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
 * The person of a contact: first and last name and two further lines (note and label).
 */
public class NamePanel extends JPanel {

    private JTextField firstNameField;
    private JTextField lastNameField;
    private JTextField noteField;
    private JTextField labelField;

    public NamePanel() {
        initComponents();
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("com/qualetec/gui/Bundle");
        firstNameField = new JTextField(20);
        lastNameField = new JTextField(20);
        noteField = new JTextField(20);
        labelField = new JTextField(20);

        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        setLayout(new GridBagLayout());
        addRow(0, bundle.getString("NamePanel.firstNameLabel.text"), firstNameField);
        addRow(1, bundle.getString("NamePanel.lastNameLabel.text"), lastNameField);
        addRow(2, bundle.getString("NamePanel.noteLabel.text"), noteField);
        addRow(3, bundle.getString("NamePanel.labelLabel.text"), labelField);
    }

    /**
     * Fresh constraints for each row, so settings cannot leak from one row into the next. The
     * label keeps its size while the field fills horizontally with weight 1 and takes the spare
     * width.
     */
    private void addRow(int row, String text, JTextField field) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        // Row numbers must differ; two calls with the same row would put both label-field pairs
        // side by side in one grid row.
        c.gridy = row;
        add(new JLabel(text), c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(field, c);
    }

    public JTextField getFirstNameField() {
        return firstNameField;
    }

    public JTextField getLastNameField() {
        return lastNameField;
    }

    public JTextField getNoteField() {
        return noteField;
    }

    public JTextField getLabelField() {
        return labelField;
    }
}
