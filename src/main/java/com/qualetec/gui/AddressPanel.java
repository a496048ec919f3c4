/*
 * Builds a titled form of labelled address fields in a two-column grid, fills the title and
 * country combos, and hands every field to callers through getters so they read and write values
 * directly. The country combo stores code strings while its renderer shows country names, so
 * callers get and set the stored code, not the text on screen. hasInput and setHighlighted let a
 * caller check whether the address was started and mark the panel; setHighlighted depends on the
 * background recorded at the end of construction.
 */
package com.qualetec.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One address of a contact: title, names, company, street, zip code, city, country, phone, fax,
 * e-mail and tax id. The country combo holds five-letter items, the ISO 3166 alpha-3 code followed
 * by the alpha-2 code ("DEUDE"), shown as the country's name.
 */
public class AddressPanel extends JPanel {

    private final JComboBox titleCombo = new JComboBox();
    private final JComboBox countryCombo = new JComboBox();
    private final JTextField firstNameField = new JTextField(20);
    private final JTextField lastNameField = new JTextField(20);
    private final JTextField companyField = new JTextField(20);
    private final JTextField streetField = new JTextField(20);
    private final JTextField zipCodeField = new JTextField(8);
    private final JTextField cityField = new JTextField(20);
    private final JTextField phoneField = new JTextField(20);
    private final JTextField faxField = new JTextField(20);
    private final JTextField emailField = new JTextField(20);
    private final JTextField taxIdField = new JTextField(20);
    /**
     * The panel's look-and-feel background, captured once in the constructor and restored by
     * setHighlighted(false).
     */
    private final Color background;

    public AddressPanel(String title) {
        ResourceBundle bundle = ResourceBundle.getBundle("com/qualetec/gui/Bundle");
        // The empty first item lets the title stay unset; as the first item added, it is the
        // initial selection.
        titleCombo.addItem("");
        titleCombo.addItem(bundle.getString("AddressPanel.Mr"));
        titleCombo.addItem(bundle.getString("AddressPanel.Ms"));
        for (String country : Locale.getISOCountries()) {
            // Each two-letter code is prefixed with its three-letter code, e.g. "DE" gives "DEU" +
            // "DE" = "DEUDE", the five-character form the renderer expects.
            countryCombo.addItem(new Locale("", country).getISO3Country() + country);
        }
        // The string must equal an added item exactly; on a non-editable combo an unknown value
        // leaves the selection unchanged, so the empty-code default would not apply.
        countryCombo.setSelectedItem("DEUDE");
        countryCombo.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean selected, boolean focus) {
                // A null value becomes "", so the length check below cannot fail on it.
                String code = value == null ? "" : value.toString();
                // Only five-character items are translated: substring(3) keeps the two-letter part
                // ("DEUDE" gives "DE") and getDisplayCountry names it in the default locale; any
                // other value is shown unchanged.
                String text = code.length() == 5 ? new Locale("", code.substring(3)).getDisplayCountry() : code;
                // The display name replaces the stored code, so the default renderer still
                // supplies the selection colours and font.
                return super.getListCellRendererComponent(list, text, index, selected, focus);
            }
        });
        setBorder(BorderFactory.createTitledBorder(title));
        setLayout(new GridBagLayout());
        addRow(0, bundle.getString("AddressPanel.Title"), titleCombo);
        addRow(1, bundle.getString("AddressPanel.FirstName"), firstNameField);
        addRow(2, bundle.getString("AddressPanel.LastName"), lastNameField);
        addRow(3, bundle.getString("AddressPanel.Company"), companyField);
        addRow(4, bundle.getString("AddressPanel.Street"), streetField);
        addRow(5, bundle.getString("AddressPanel.ZipCode"), zipCodeField);
        addRow(6, bundle.getString("AddressPanel.City"), cityField);
        addRow(7, bundle.getString("AddressPanel.Country"), countryCombo);
        addRow(8, bundle.getString("AddressPanel.Phone"), phoneField);
        addRow(9, bundle.getString("AddressPanel.Fax"), faxField);
        addRow(10, bundle.getString("AddressPanel.Email"), emailField);
        addRow(11, bundle.getString("AddressPanel.TaxId"), taxIdField);
        // Recorded after every component is added and before any caller can highlight the panel,
        // so it holds the original colour.
        background = getBackground();
    }

    /**
     * Adds one grid row: the label, then the field to its right, since gridx stays relative. Only
     * the field gets horizontal fill and weight, so extra width goes to the fields while the
     * labels keep their preferred size.
     */
    private void addRow(int row, String text, Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(1, 4, 1, 4);
        c.anchor = GridBagConstraints.WEST;
        c.gridy = row;
        add(new JLabel(text), c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(field, c);
    }

    /** True when any text field holds text. */
    public boolean hasInput() {
        // Only the text fields are listed; the title and country combos always hold a selection
        // and are not counted.
        JTextField[] fields = {firstNameField, lastNameField, companyField, streetField, zipCodeField,
            cityField, phoneField, faxField, emailField, taxIdField};
        for (JTextField field : fields) {
            // Trimming means a field holding only spaces counts as empty.
            if (field.getText().trim().length() != 0) {
                return true;
            }
        }
        return false;
    }

    /** Marks the panel while the user is asked to complete it. */
    public void setHighlighted(boolean highlighted) {
        // A new light red colour is created on each call; false puts back the saved background.
        setBackground(highlighted ? new Color(255, 230, 230) : background);
    }

    public JComboBox getTitleCombo() { return titleCombo; }
    public JComboBox getCountryCombo() { return countryCombo; }
    public JTextField getFirstNameField() { return firstNameField; }
    public JTextField getLastNameField() { return lastNameField; }
    public JTextField getCompanyField() { return companyField; }
    public JTextField getStreetField() { return streetField; }
    public JTextField getZipCodeField() { return zipCodeField; }
    public JTextField getCityField() { return cityField; }
    public JTextField getPhoneField() { return phoneField; }
    public JTextField getFaxField() { return faxField; }
    public JTextField getEmailField() { return emailField; }
    public JTextField getTaxIdField() { return taxIdField; }
}
