/*
 * Runs when an order is submitted. It checks the configuration and the contact data, stores the
 * order dialog's choices in settings, and builds an encoded order code. It then fills an Order
 * with flags, totals, a preview and positions, files the order under the consignee and in the
 * Orders folder, creates a PDF, and opens owner.sendDialog with a SendEmailAction on its send
 * button. All input comes from static System180 fields and owner state. Exits before the settings
 * are saved leave the order dialog open, and a bad assembly cost reopens it.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

import com.qualetec.gui.EmailStatusPanel;

class SendOrderAction extends AbstractAction
{

    public void actionPerformed(ActionEvent actionevent)
    {
    
        // The result is kept in the static ready flag, so other code sees the outcome of this
        // validation.
        System180.ready = System180.validate(true);
        if(!System180.ready || System180.currentSalesperson == null || System180.mainCube == null)
        {
        	// The order dialog is hidden on this exit. On the normal path it is hidden only after
        	// the settings are saved.
        	System180.orderDialog.setVisible(false);
        	return;
        }
        
        int quantity = 0;
        if(System180.mainCube != null)
        {
            // Keep asking until at least one contact exists
            while(System180.contactCombo.getItemCount() == 0)
            {
                // Each pass sets editIndex to -1 and a new empty Customer before calling
                // showDialog(null, 8). A dialogResult of 2 ends the action with the order dialog
                // still shown. Any other result loops until the contact combo has an entry.
                owner.editIndex = -1;
                owner.currentConsignee = new Customer();
                owner.showDialog(null, 8);
                if(owner.dialogResult == 2)
                	return;
            }

        }
        // An empty quantity defaults to 1, and the 1 is also written back into the field.
        if(System180.quantityField.getText().length() == 0)
            System180.quantityField.setText("1");
        try
        {
            // Text such as "2a" prints a stack trace and ends the action with the order dialog
            // still open. Zero and negative numbers are accepted.
            quantity = Integer.parseInt(System180.quantityField.getText());
        }
        catch(NumberFormatException numberformatexception)
        {
            numberformatexception.printStackTrace();
            return;
        }
        
        int sendMode;
        if(System180.mainCube != null)
        {
            // Type index 0 gives send mode 1, index 1 gives mode 2, and any other index gives mode
            // 0.
            sendMode = System180.typeCombo.getSelectedIndex() != 0 ? (System180.typeCombo.getSelectedIndex() != 1 ? 0 : 2) : 1;
        } else
        {
            sendMode = 4;
        }
        // Send modes 1, 2 and 4 validate addresses with mode 24. Mode 0 uses 8.
        int addressMode = sendMode != 0 ? 24 : 8;
        if(System180.mainCube != null)
        {
            // Points editIndex at the chosen contact's row before selectConsignee runs.
            owner.editIndex = System180.contactCombo.getSelectedIndex();
            owner.selectConsignee(owner.currentConsignee);
        }
        boolean invoiceSelected = System180.contactPanel.getInvoiceBox().isSelected();
        boolean primaryValid = owner.validateAddress(System180.primaryAddressPanel, addressMode, false);
        // The secondary address is validated with the third argument true only when the invoice
        // box is unticked.
        boolean secondaryValid = owner.validateAddress(System180.secondaryAddressPanel, addressMode, !invoiceSelected);
        // If either address fails, both panels are highlighted while the contact dialog is open,
        // then unhighlighted. Only a dialogResult of 0 continues, and the addresses are not
        // checked again after that.
        if(!primaryValid || !secondaryValid)
        {
            System180.primaryAddressPanel.setHighlighted(true);
            System180.secondaryAddressPanel.setHighlighted(true);
            owner.showDialog(System180.messages.getString("editContactDialog.title2"), 24);
            System180.primaryAddressPanel.setHighlighted(false);
            System180.secondaryAddressPanel.setHighlighted(false);
            if(owner.dialogResult != 0)
                return;
        }
        // Settings are written before the order dialog is hidden. Each combo or checkbox is stored
        // only if it exists.
        System180.settings.setProperty("orderCount", owner.orderCount);
        System180.settings.setProperty("ymd", owner.ymd);
        if(System180.languageCombo != null)
            System180.settings.setProperty("order.languageComboBox.select", System180.languageCombo.getSelectedItem().toString());
        if(System180.contactCombo != null)
            System180.settings.setProperty("order.contactComboBox.select", System180.contactCombo.getSelectedItem().toString());
        if(System180.salespersonCombo != null)
            System180.settings.setProperty("order.salespersonComboBox.select", System180.salespersonCombo.getSelectedItem().toString());
        if(System180.previewCheck != null)
            System180.settings.setProperty("order.previewCheckBox.select", Boolean.valueOf(System180.previewCheck.isSelected()).toString());
        if(System180.overviewCheck != null)
            System180.settings.setProperty("order.overviewCheckBox.select", Boolean.valueOf(System180.overviewCheck.isSelected()).toString());
        // From here on the order dialog stays hidden unless the assembly cost fails to parse.
        System180.orderDialog.setVisible(false);
        BufferedImage preview = null;
        // Zero-padded fields that make up the encoded order code
        String startPart = System180.startDate.substring(0, 2) + "0" + System180.startDate.substring(3, 5) + "0" + System180.startDate.substring(6, 8);
        String blankPart = "00000000";
        String endPart = System180.endDate.substring(0, 2) + "0" + System180.endDate.substring(3, 5) + "0" + System180.endDate.substring(6, 8);
        String quantityPart = "00" + quantity;
        // Keeps the last three digits: a quantity of 7 gives "007", and 1234 loses its leading
        // digit and gives "234".
        quantityPart = quantityPart.substring(quantityPart.length() - 3, quantityPart.length());
        String counterPart = "00000" + owner.counter;
        counterPart = counterPart.substring(counterPart.length() - 5, counterPart.length());
        // With quantity "007" and counter 42 ("00042"), this part becomes "00700042".
        counterPart = quantityPart + counterPart;
        // The net price times 100 is truncated, then padded to eight digits: 12.5 gives "00001250". The
        // same scheme is used for weightPart, ratePart and surchargePart.
        String pricePart = "00000000" + (int)(owner.netValue * 100D);
        // Only the last eight characters are kept, so values with more than eight digits lose
        // their leading digits, for example 123456789 gives "23456789".
        pricePart = pricePart.substring(pricePart.length() - 8, pricePart.length());
        String weightPart = "00000000" + owner.weightGrams;
        weightPart = weightPart.substring(weightPart.length() - 8, weightPart.length());
        String ratePart = "00000000" + (int)(System180.mainCube.getRate() * 100F);
        ratePart = ratePart.substring(ratePart.length() - 8, ratePart.length());
        String surchargePart = "00000000" + (int)(System180.currentSalesperson.getSurcharge() * 100F);
        surchargePart = surchargePart.substring(surchargePart.length() - 8, surchargePart.length());
        String magicNumber = "3D-";
        // The code has the form "3D-" followed by eight hashPart results, each ending in "-", and
        // then the eight checksumOf results joined with no separator. Both runs use the same part
        // order, and every hashPart call gets the same second argument.
        magicNumber = magicNumber + owner.hashPart(startPart, "SECRET_KEY") + "-";
        magicNumber = magicNumber + owner.hashPart(blankPart, "SECRET_KEY") + "-";
        magicNumber = magicNumber + owner.hashPart(endPart, "SECRET_KEY") + "-";
        magicNumber = magicNumber + owner.hashPart(counterPart, "SECRET_KEY") + "-";
        magicNumber = magicNumber + owner.hashPart(pricePart, "SECRET_KEY") + "-";
        magicNumber = magicNumber + owner.hashPart(weightPart, "SECRET_KEY") + "-";
        magicNumber = magicNumber + owner.hashPart(ratePart, "SECRET_KEY") + "-";
        magicNumber = magicNumber + owner.hashPart(surchargePart, "SECRET_KEY") + "-";
        magicNumber = magicNumber + owner.checksumOf(startPart);
        magicNumber = magicNumber + owner.checksumOf(blankPart);
        magicNumber = magicNumber + owner.checksumOf(endPart);
        magicNumber = magicNumber + owner.checksumOf(counterPart);
        magicNumber = magicNumber + owner.checksumOf(pricePart);
        magicNumber = magicNumber + owner.checksumOf(weightPart);
        magicNumber = magicNumber + owner.checksumOf(ratePart);
        magicNumber = magicNumber + owner.checksumOf(surchargePart);
        // Bit 1 is preview enabled, 8 is overview ticked, 0x10 is main cube flags equal to exactly
        // 1, and 0x1000 is an export box that exists and is unticked. 0x100000 is copied from the
        // same bit of the user mode.
        int flags = 0;
        if(System180.isPreviewEnabled())
            flags |= 1;
        if(System180.overviewCheck.isSelected())
            flags |= 8;
        if(System180.mainCube.getFlags() == 1)
            flags |= 0x10;
        if(System180.exportCheck != null && !System180.exportCheck.isSelected())
            flags |= 0x1000;
        if((System180.getUserMode() & 0x100000) != 0)
            flags |= 0x100000;
        float assemblyCost = 0.0F;
        try
        {
            // A parse failure shows a message, reopens the order dialog and the order is not built.
            if(System180.assemblyCostField != null)
            {
                // The parsed Number is converted according to its runtime class. A class not
                // listed leaves assemblyCost at 0, and when the field does not exist the cost
                // stays 0 as well.
                Number obj = System180.numberFormat.parse(System180.assemblyCostField.getText());
                if(obj instanceof Long)
                    assemblyCost = ((Long)obj).floatValue();
                else
                if(obj instanceof Double)
                    assemblyCost = ((Double)obj).floatValue();
                else
                if(obj instanceof Float)
                    assemblyCost = ((Float)obj).floatValue();
                else
                if(obj instanceof Integer)
                    assemblyCost = ((Long)obj).intValue();
            }
        }
        catch(ParseException parseexception)
        {
            parseexception.printStackTrace();
            JOptionPane.showMessageDialog(null, parseexception.getLocalizedMessage(), UIManager.getString("OptionPane.messageDialogTitle"), JOptionPane.ERROR_MESSAGE);
            System180.orderDialog.setVisible(true);
            return;
        }
        if(System180.previewCheck.isSelected() || System180.overviewCheck.isSelected())
        	preview = AppearanceFactory.captureImage(Color.white, -1, -1);
        float totalWidth = AppearanceFactory.getTotalWidth();
        float totalHeight = AppearanceFactory.getTotalHeight();
        float totalDepth = AppearanceFactory.getTotalDepth();
        Order order = new Order(sendMode);
        order.setFlags(flags);
        order.setDate(owner.orderDate);
        order.setAmount(quantity);
        order.setObjectName(System180.objectNameField.getText());
        order.setNumber(owner.orderFileName);
        order.setNetValue((float)owner.netValue);
        order.setWeight(owner.weightGrams);
        // The floats print with their decimal part, for example "120.0 x 80.0 x 40.0".
        order.setSize(String.valueOf(totalWidth + " x " + totalHeight + " x " + totalDepth));
        order.setComment(System180.commentField.getText());
        order.setPreview(preview);
        order.setIncludePreview(System180.previewCheck.isSelected());
        order.setRebateFactor(1.0F);
        order.setMagicNumber(magicNumber);
        order.setOfferAssembly(System180.assemblyCheck != null ? System180.assemblyCheck.isSelected() : false);
        order.setAssemblyCost(assemblyCost);
        // With global flag 0x100000 the stored items go in as is. Otherwise they are wrapped in
        // one StorageSummary whose dimensions are truncated to int.
        if((System180.getUserMode() & 0x100000) != 0)
        {
            order.setPositions(AppearanceFactory.getComponentList());
        } else
        {
            StorageSummary itemsummary = new StorageSummary();
            itemsummary.setDimensions((int)totalWidth, (int)totalHeight, (int)totalDepth);
            itemsummary.setParts(AppearanceFactory.getComponentList());
            ArrayList arraylist = new ArrayList();
            arraylist.add(itemsummary);
            order.setPositions(arraylist);
        }
        if(System180.mainCube != null)
        {
            order.setContact(System180.contactCombo.getSelectedItem().toString());
            // currentConsignee is reloaded from column 1 of the consignee model at the chosen
            // contact's row. The order is attached to that consignee and the model is saved only
            // when the order has a number.
            owner.currentConsignee = (Customer)owner.consigneeModel.getValueAt(System180.contactCombo.getSelectedIndex(), 1);
            if(order.getNumber().length() != 0)
            {
                owner.currentConsignee.addOrder(order);
                owner.consigneeModel.saveAndRefresh();
            }
        }
        if(order.getNumber().length() != 0)
            owner.saveFile(System180.dataDir.getPath() + File.separator + "Orders" + File.separator, order.getNumber(), true, preview);
        System180.mainCube.getCode().substring(0, 4);
        // The locales array must line up with the language combo entries, because the combo index
        // selects the locale.
        String languageCode = System180.locales[System180.languageCombo.getSelectedIndex()].getLanguage();
        order.setLanguageCode(languageCode);
        String pdfPath = owner.orderPdf.createPdf(order, System180.mainCube, System180.currentSalesperson, languageCode, owner.currentConsignee);
        // A null result from createPdf means no dialog is shown.
        if(pdfPath != null)
        {
            owner.clearStatus();
            String shownAddress;
            // shownAddress is the address named in the prompt, and recipient goes to
            // SendEmailAction as the recipient. Mode 4 swaps the roles of the main cube and the
            // consignee.
            if(sendMode == 0)
                shownAddress = System180.manufacturer.getBillingAddress().getEmail();
            else
            if(sendMode == 4)
                shownAddress = System180.mainCube.getBillingAddress().getEmail();
            else
                shownAddress = owner.currentConsignee.getBillingAddress().getEmail();
            String recipient;
            if(sendMode == 4)
                recipient = owner.currentConsignee.getBillingAddress().getEmail();
            else
                recipient = System180.mainCube.getBillingAddress().getEmail();

			// A new dialog is built for every order and stored in owner.sendDialog, which is where
			// SendEmailAction finds it.
			owner.sendDialog = new BugReportDialog(owner);
            EmailStatusPanel panel = owner.sendDialog.getPanel();
            // Send mode 0 shows a fixed heading. The other modes show the bundle text with the
            // address in angle brackets.
            if(sendMode == 0)
                panel.getHeadingLabel().setText("Auftrag an Musterfirma versenden?");
            else
                panel.getHeadingLabel().setText(ResourceBundle.getBundle("com/qualetec/gui/Bundle").getString("EmailStatusPanel.sendLabel.text") + " <" + shownAddress + ">?");
            // Cancel is replaced by an OpenUrlAction that carries the PDF path.
            panel.getCancelButton().setAction(new OpenUrlAction(owner, UIManager.getString("OptionPane.cancelButtonText"), pdfPath));
            // The consignee or main cube address goes in as the recipient, shownAddress as the
            // contact name, and pdfPath as the file that is opened after sending.
            panel.getSendButton().setAction(new SendEmailAction(owner, ResourceBundle.getBundle("com/qualetec/gui/Bundle").getString("EmailStatusPanel.sendButton.text"), order, recipient, shownAddress, pdfPath));
            panel.getOpenDocumentBox().setVisible(true);
            JProgressBar jprogressbar = panel.getProgressBar();
            // The bar is reset to hidden in fast mode, or to determinate otherwise.
            // SendEmailAction turns it back on when sending starts.
            if(System180.fastMode)
                jprogressbar.setVisible(false);
            else
                jprogressbar.setIndeterminate(false);
            owner.sendDialog.showDialog(true);
        }
    }

    final System180 owner;

     SendOrderAction(System180 system180){
    	    super();
    	    owner=system180;
    }
}
