/*
 * Applies and saves the preferences dialog. Mail server and proxy settings go into the shared
 * properties. When an order is open, the salesman details, addresses and options are copied into
 * the order and settings. The properties are then stored, the dialog hidden and the owner's view
 * refreshed.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

class SaveSettingsListener implements ActionListener {

    final System180 owner;

    SaveSettingsListener(System180 system180) {
        owner = system180;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        owner.applyPreferences();
        if (System180.currentOrder != null) {
            // With an order open, the reseller tab is inserted at position 2 and the second tab is
            // selected.
            System180.preferencesTabbedPane.insertTab(System180.resources.getString("preferencesTabbedPane.resellerTab.title"), null, System180.resellerTab, null, 2);
            System180.preferencesTabbedPane.setSelectedIndex(1);
        }
        boolean flag = System180.useDefinedServerCheckBox.isSelected();
        System180.properties.setProperty("useDefinedServer", (new Boolean(flag)).toString());
        // The SMTP fields are stored when the defined-server box is unticked; the password passes
        // through scramblePassword and encodeText before it is written.
        if (!flag) {
            System180.properties.setProperty("smtp", System180.smtpField.getText());
            System180.properties.setProperty("smtpUsername", System180.smtpUsernameField.getText());
            System180.properties.setProperty("smtpPassword", System180.encodeText(System180.scramblePassword(owner, new String(System180.smtpPasswordField.getPassword()))));
        }
        boolean flag1 = System180.useProxyServerCheckBox.isSelected();
        System180.properties.setProperty("useProxyServer", (new Boolean(flag1)).toString());
        // Host and port are stored as raw text and only when the proxy box is ticked; unticking
        // keeps the previously stored values.
        if (flag1) {
            String s = System180.proxyHostField.getText();
            String s1 = System180.proxyPortField.getText();
            System180.properties.setProperty("proxyHost", s);
            System180.properties.setProperty("proxyPort", s1);
        }
        if (System180.currentOrder != null && System180.settings != null) {
            com.qualetec.gui.SalesmanPanel salesmanPanel = System180.preferencesPanel.getSalesmanPanel();
            JComboBox jcombobox = salesmanPanel.getSalesmanComboBox();
            // Index 0 of the salesman box is never stored, so selecting it keeps the settings'
            // current salesman.
            if (jcombobox.getSelectedIndex() > 0) {
                System180.settings.setSalesman(jcombobox.getSelectedItem().toString());
            }
            System180.settings.setFirstDetail(salesmanPanel.getFirstField().getText());
            System180.settings.setSecondDetail(salesmanPanel.getSecondField().getText());
            System180.settings.setThirdDetail(salesmanPanel.getThirdField().getText());
            System180.settings.setFourthDetail(salesmanPanel.getFourthField().getText());
            // Addresses, options and the shipping-address flag are written to the order before
            // updateOrderSettings and updateSettings run.
            System180.updateOrderAddresses(owner, System180.currentOrder, System180.billingAddressPanel, System180.shippingAddressPanel);
            System180.updateOrderOptions(owner, System180.currentOrder);
            boolean flag2 = System180.addressesPanel.getShippingAddressCheckBox().isSelected();
            System180.properties.setProperty("shippingAddressIsDifferent", (new Boolean(flag2)).toString());
            System180.currentOrder.setShippingAddressDifferent(flag2);
            System180.updateOrderSettings(owner, System180.currentOrder, System180.settings);
            System180.updateSettings(owner, System180.settings);
        }
        // Runs whether or not an order is open, after every property above has been set.
        System180.storeProperties(System180.settings);
        if (System180.currentOrder != null) {
            boolean flag3 = System180.addressesPanel.getShippingAddressCheckBox().isSelected();
            // Both address panels are checked for completeness and the results are only written to
            // the debug stream; the dialog closes either way.
            boolean flag4 = System180.isAddressComplete(owner, System180.billingAddressPanel, System180.currentOrder != null ? 0 : 8, false);
            boolean flag5 = System180.isAddressComplete(owner, System180.shippingAddressPanel, System180.currentOrder != null ? 0 : 8, !flag3);
            System180.debug.println("complete1:" + flag4);
            System180.debug.println("complete2:" + flag5);
            if (!flag4 || !flag5) {
                System.out.println("L4669");
            }
        }
        System180.preferencesDialog.setVisible(false);
        owner.updateView();
    }
}
