/*
 * Builds a five-row form of a combo box and four 20-column text fields, each to the right of a
 * label whose text comes from the Bundle resource. One helper lays out every row on a
 * GridBagLayout, and the getters hand the components to whatever code fills and reads them.
 */
package com.qualetec.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The sales person of the preferences: the choice of sales person and four detail lines.
 */
public class SalesmanPanel extends JPanel {

    private JComboBox salesmanComboBox;
    private JTextField firstField;
    private JTextField secondField;
    private JTextField thirdField;
    private JTextField fourthField;

    public SalesmanPanel() {
        initComponents();
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("com/qualetec/gui/Bundle");
        // Starts with no items; nothing in this class adds any.
        salesmanComboBox = new JComboBox();
        firstField = new JTextField(20);
        secondField = new JTextField(20);
        thirdField = new JTextField(20);
        fourthField = new JTextField(20);

        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        setLayout(new GridBagLayout());
        addRow(0, bundle.getString("SalesmanPanel.salesmanLabel.text"), salesmanComboBox);
        addRow(1, bundle.getString("SalesmanPanel.firstLabel.text"), firstField);
        addRow(2, bundle.getString("SalesmanPanel.secondLabel.text"), secondField);
        addRow(3, bundle.getString("SalesmanPanel.thirdLabel.text"), thirdField);
        addRow(4, bundle.getString("SalesmanPanel.fourthLabel.text"), fourthField);
    }

    /**
     * Leaves gridx at its default RELATIVE, so the label takes the first cell of the row and the
     * field the next one. Only the field gets horizontal fill and weight 1, so when the panel is
     * wider than needed, the fields take all the extra width and the labels keep their preferred
     * size.
     */
    private void addRow(int row, String text, javax.swing.JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        c.gridy = row;
        add(new JLabel(text), c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(field, c);
    }

    public JComboBox getSalesmanComboBox() {
        return salesmanComboBox;
    }

    public JTextField getFirstField() {
        return firstField;
    }

    public JTextField getSecondField() {
        return secondField;
    }

    public JTextField getThirdField() {
        return thirdField;
    }

    public JTextField getFourthField() {
        return fourthField;
    }
}
