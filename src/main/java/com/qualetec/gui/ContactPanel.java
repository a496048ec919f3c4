/*
 * Places the name label and field in the first grid row and the check box across both columns of
 * the second, and exposes all three through getters for the editor that fills and reads them.
 */
package com.qualetec.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The head of the contact editor: the contact's name (unique among the contacts) and the box
 * that says the delivery address differs from the invoice address.
 */
public class ContactPanel extends JPanel {

    private JLabel nameLabel;
    private JTextField nameField;
    private JCheckBox invoiceBox;

    public ContactPanel() {
        ResourceBundle bundle = ResourceBundle.getBundle("com/qualetec/gui/Bundle");
        nameLabel = new JLabel(bundle.getString("ContactPanel.nameLabel.text"));
        nameField = new JTextField(24);
        invoiceBox = new JCheckBox(bundle.getString("ContactPanel.invoiceBox.text"));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        add(nameLabel, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(nameField, c);
        // The second row spans two columns so the check box sits under both label and field; fill
        // and weight still carry over from the name field.
        c.gridy = 1;
        c.gridwidth = 2;
        add(invoiceBox, c);
    }

    public JTextField getNameField() {
        return nameField;
    }

    public JLabel getNameLabel() {
        return nameLabel;
    }

    public JCheckBox getInvoiceBox() {
        return invoiceBox;
    }
}
