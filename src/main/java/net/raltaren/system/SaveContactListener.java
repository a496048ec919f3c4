/*
 * Validates and saves the contact dialog into owner.currentConsignee. A save needs a non-empty
 * name that no other combo entry uses, plus each address panel that has input passing
 * validateAddress. On success the billing address is filled from the primary panel and the
 * shipping address from the secondary panel. The contact is then stored through the consignee
 * model, selected in the combo, and the dialog is hidden. If any check fails, nothing is written
 * and the dialog stays open.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveContactListener implements ActionListener {
    /**
     * The index is passed on to validateAddress; the name check uses owner.editIndex instead.
     */
    final int    index;
    final System180 owner;

    SaveContactListener(System180 p, int i) {
        owner = p;
        index = i;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String name = System180.contactPanel.getNameField().getText();
        boolean unique = name.length() != 0;
        if (unique) {
            // The entry at editIndex is skipped so an edited contact may keep its own name. With
            // editIndex -1, a new contact, every entry is compared.
            for (int i = 0; i < System180.contactCombo.getItemCount(); i++) {
                if (i != owner.editIndex && name.equals(System180.contactCombo.getItemAt(i).toString())) {
                    unique = false;
                    break;
                }
            }
        }
        // The name label turns red for an empty or duplicate name and back to black once the name
        // is accepted.
        System180.contactPanel.getNameLabel().setForeground(unique ? Color.black : Color.red);
        boolean isInvoice = System180.contactPanel.getInvoiceBox().isSelected();
        // An empty panel counts as valid. The secondary panel is validated with its third argument
        // set to the negation of the invoice box.
        boolean primaryValid = System180.primaryAddressPanel.hasInput() ? owner.validateAddress(System180.primaryAddressPanel, index, false) : true;
        boolean secondaryValid = System180.secondaryAddressPanel.hasInput() ? owner.validateAddress(System180.secondaryAddressPanel, index, !isInvoice) : true;

        // All three checks run before this test, so each panel with input is validated even when
        // the name has already failed.
        if (unique && primaryValid && secondaryValid) {
            owner.dialogResult = 0;
            owner.currentConsignee.setSearchName(name);
            owner.currentConsignee.setShippingAddressDifferent(isInvoice);

            Address address = owner.currentConsignee.getBillingAddress();
            // Index 0 leaves the address's existing title in place; any other choice overwrites
            // it.
            if (System180.primaryAddressPanel.getTitleCombo().getSelectedIndex() != 0) {
                address.setTitle(System180.primaryAddressPanel.getTitleCombo().getSelectedItem().toString());
            }
            String code = System180.primaryAddressPanel.getCountryCombo().getSelectedItem().toString();
            // Country combo entries of any length other than five leave the stored country
            // unchanged.
            if (code.length() == 5) { // keep the part after the 3-char prefix
                address.setCountry(code.substring(3));
            }
            address.setFirstName(System180.primaryAddressPanel.getFirstNameField().getText());
            address.setLastName(System180.primaryAddressPanel.getLastNameField().getText());
            address.setCompany(System180.primaryAddressPanel.getCompanyField().getText());
            address.setStreet(System180.primaryAddressPanel.getStreetField().getText());
            address.setZipCode(System180.primaryAddressPanel.getZipCodeField().getText());
            address.setCity(System180.primaryAddressPanel.getCityField().getText());
            address.setPhone(System180.primaryAddressPanel.getPhoneField().getText());
            address.setFax(System180.primaryAddressPanel.getFaxField().getText());
            address.setEmail(System180.primaryAddressPanel.getEmailField().getText());
            address.setTaxId(System180.primaryAddressPanel.getTaxIdField().getText());

            // The secondary panel is always copied into the shipping address, whether or not the
            // invoice box is ticked.
            address = owner.currentConsignee.getShippingAddress();

            if (System180.secondaryAddressPanel.getTitleCombo().getSelectedIndex() != 0) {
                address.setTitle(System180.secondaryAddressPanel.getTitleCombo().getSelectedItem().toString());
            }
            code = System180.secondaryAddressPanel.getCountryCombo().getSelectedItem().toString();
            if (code.length() == 5) { // keep the part after the 3-char prefix
                address.setCountry(code.substring(3));
            }
            address.setFirstName(System180.secondaryAddressPanel.getFirstNameField().getText());
            address.setLastName(System180.secondaryAddressPanel.getLastNameField().getText());
            address.setCompany(System180.secondaryAddressPanel.getCompanyField().getText());
            address.setStreet(System180.secondaryAddressPanel.getStreetField().getText());
            address.setZipCode(System180.secondaryAddressPanel.getZipCodeField().getText());
            address.setCity(System180.secondaryAddressPanel.getCityField().getText());
            address.setPhone(System180.secondaryAddressPanel.getPhoneField().getText());
            address.setFax(System180.secondaryAddressPanel.getFaxField().getText());
            address.setEmail(System180.secondaryAddressPanel.getEmailField().getText());
            address.setTaxId(System180.secondaryAddressPanel.getTaxIdField().getText());

            // The value returned by addContact replaces currentConsignee, and its name selects the combo
            // entry.
            owner.currentConsignee = owner.consigneeModel.addContact(owner.currentConsignee);
            System180.contactCombo.setSelectedItem(owner.currentConsignee.getSearchName());
            System180.contactCombo.validate();
            System180.contactDialog.setVisible(false);
            return;
        }
    }
}
