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

/**
 * Validates the current design, collects quantity, contact and flags, then builds an Order with
 * its encoded code and opens the send dialog.
 */
class SendOrderAction extends AbstractAction
{

    public void actionPerformed(ActionEvent actionevent)
    {
    
        // The validation result is stored in ready before the early return, so it is kept even
        // when the send is abandoned.
        System180.ready = System180.validate(true);
        if(!System180.ready || System180.currentShape == null || System180.mainCube == null)
        {
        	// The order dialog is hidden on this exit. On the normal path it is hidden only after
        	// the settings are saved.
        	System180.orderDialog.setVisible(false);
        	return;
        }
        
        int i = 0;
        if(System180.mainCube != null)
        {
            // Keep asking until at least one contact exists
            while(System180.contactCombo.getItemCount() == 0)
            {
                // Reset to a fresh empty consignee before prompting. A prompt status of 2 aborts
                // the whole send.
                owner.editIndex = -1;
                owner.currentConsignee = new Customer();
                owner.showDialog(null, 8);
                if(owner.dialogResult == 2)
                	return;
            }

        }
        // An empty quantity counts as 1. Non-numeric text prints a trace and ends the action.
        if(System180.quantityField.getText().length() == 0)
            System180.quantityField.setText("1");
        try
        {
            i = Integer.parseInt(System180.quantityField.getText());
        }
        catch(NumberFormatException numberformatexception)
        {
            numberformatexception.printStackTrace();
            return;
        }
        
        int sendMode;
        if(System180.mainCube != null)
        {
            // Type index 0 gives mode 1, index 1 gives mode 2, and any other index gives mode 0.
            sendMode = System180.typeCombo.getSelectedIndex() != 0 ? (System180.typeCombo.getSelectedIndex() != 1 ? 0 : 2) : 1;
        } else
        {
            sendMode = 4;
        }
        // Mode 0 checks the panels with 8, every other mode with 24.
        int j = sendMode != 0 ? 24 : 8;
        if(System180.mainCube != null)
        {
            owner.editIndex = System180.contactCombo.getSelectedIndex();
            owner.selectConsignee(owner.currentConsignee);
        }
        boolean isSelected = System180.contactPanel.getInvoiceBox().isSelected();
        // Both panels are checked as separate statements, so the right panel is checked even when
        // the left one fails.
        boolean flag2 = owner.validateAddress(System180.primaryAddressPanel, j, false);
        boolean flag3 = owner.validateAddress(System180.secondaryAddressPanel, j, !isSelected);
        if(!flag2 || !flag3)
        {
            // Both panels stay highlighted while the message shows. Any status other than 0
            // cancels the send.
            System180.primaryAddressPanel.setHighlighted(true);
            System180.secondaryAddressPanel.setHighlighted(true);
            owner.showDialog(System180.messages.getString("editContactDialog.title2"), 24);
            System180.primaryAddressPanel.setHighlighted(false);
            System180.secondaryAddressPanel.setHighlighted(false);
            if(owner.dialogResult != 0)
                return;
        }
        // Settings are written before the code is built, so they are kept even if building or
        // sending fails later.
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
        System180.orderDialog.setVisible(false);
        BufferedImage bufferedimage = null;
        // Zero-padded fields that make up the encoded order code
        String s = System180.startDate.substring(0, 2) + "0" + System180.startDate.substring(3, 5) + "0" + System180.startDate.substring(6, 8);
        String s1 = "00000000";
        // The characters at positions 2 and 5 are replaced by "0", so "ab/cd/ef" becomes
        // "ab0cd0ef". The date needs at least eight characters.
        String s2 = System180.endDate.substring(0, 2) + "0" + System180.endDate.substring(3, 5) + "0" + System180.endDate.substring(6, 8);
        // Quantity is cut to its last three digits after padding: 7 gives "007", 1234 gives "234".
        String s3 = "00" + i;
        s3 = s3.substring(s3.length() - 3, s3.length());
        // Counter padded to five digits, then prefixed by the quantity: quantity 7 and counter 42
        // give "00700042".
        String s4 = "00000" + owner.counter;
        s4 = s4.substring(s4.length() - 5, s4.length());
        s4 = s3 + s4;
        // Weight times 100 is truncated, then padded to eight digits: 12.5 gives "00001250". The
        // same scheme is used for s6, s7 and s8.
        String s5 = "00000000" + (int)(owner.weightValue * 100D);
        s5 = s5.substring(s5.length() - 8, s5.length());
        String s6 = "00000000" + owner.lengthCode;
        s6 = s6.substring(s6.length() - 8, s6.length());
        String s7 = "00000000" + (int)(System180.mainCube.getRate() * 100F);
        s7 = s7.substring(s7.length() - 8, s7.length());
        String s8 = "00000000" + (int)(System180.currentShape.getSurcharge() * 100F);
        s8 = s8.substring(s8.length() - 8, s8.length());
        // The code is "3D-", then the eight hashed fields each followed by "-", then the eight
        // checksums joined with no separator, in the same field order.
        String s9 = "3D-";
        s9 = s9 + owner.hashPart(s, "SECRET_KEY") + "-";
        s9 = s9 + owner.hashPart(s1, "SECRET_KEY") + "-";
        s9 = s9 + owner.hashPart(s2, "SECRET_KEY") + "-";
        s9 = s9 + owner.hashPart(s4, "SECRET_KEY") + "-";
        s9 = s9 + owner.hashPart(s5, "SECRET_KEY") + "-";
        s9 = s9 + owner.hashPart(s6, "SECRET_KEY") + "-";
        s9 = s9 + owner.hashPart(s7, "SECRET_KEY") + "-";
        s9 = s9 + owner.hashPart(s8, "SECRET_KEY") + "-";
        s9 = s9 + owner.checksumOf(s);
        s9 = s9 + owner.checksumOf(s1);
        s9 = s9 + owner.checksumOf(s2);
        s9 = s9 + owner.checksumOf(s4);
        s9 = s9 + owner.checksumOf(s5);
        s9 = s9 + owner.checksumOf(s6);
        s9 = s9 + owner.checksumOf(s7);
        s9 = s9 + owner.checksumOf(s8);
        // Collects flag bits. 0x1000 is set only when an export box exists and is unchecked, and
        // 0x100000 is copied from the global flags.
        int k = 0;
        if(System180.isPreviewEnabled())
            k |= 1;
        if(System180.overviewCheck.isSelected())
            k |= 8;
        if(System180.mainCube.getFlags() == 1)
            k |= 0x10;
        if(System180.exportCheck != null && !System180.exportCheck.isSelected())
            k |= 0x1000;
        if((System180.getUserMode() & 0x100000) != 0)
            k |= 0x100000;
        float f = 0.0F;
        try
        {
            // A parse failure shows a message, reopens the order dialog and the order is not built.
            if(System180.weightField != null)
            {
                Number obj = System180.numberFormat.parse(System180.weightField.getText());
                if(obj instanceof Long)
                    f = ((Long)obj).floatValue();
                else
                if(obj instanceof Double)
                    f = ((Double)obj).floatValue();
                else
                if(obj instanceof Float)
                    f = ((Float)obj).floatValue();
                else
                if(obj instanceof Integer)
                    f = ((Long)obj).intValue();
            }
        }
        catch(ParseException parseexception)
        {
            parseexception.printStackTrace();
            JOptionPane.showMessageDialog(null, parseexception.getLocalizedMessage(), UIManager.getString("OptionPane.messageDialogTitle"), JOptionPane.ERROR_MESSAGE);
            System180.orderDialog.setVisible(true);
            return;
        }
        // An image is rendered only when preview or overview is checked. Otherwise null goes to
        // the order and to saveFile.
        if(System180.previewCheck.isSelected() || System180.overviewCheck.isSelected())
        	bufferedimage = AppearanceFactory.captureImage(Color.white, -1, -1);
        double d = 0.0D;
        float f1 = AppearanceFactory.getTotalWidth();
        float f2 = AppearanceFactory.getTotalHeight();
        float f3 = AppearanceFactory.getTotalDepth();
        Order order = new Order(sendMode);
        order.setFlags(k);
        order.setDate(owner.orderDate);
        order.setAmount(i);
        order.setObjectName(System180.commentField.getText());
        order.setNumber(owner.orderFileName);
        order.setNetValue((float)owner.weightValue);
        order.setWeight(owner.lengthCode);
        order.setSize(String.valueOf(f1 + " x " + f2 + " x " + f3));
        order.setComment(System180.referenceField.getText());
        order.setPreview(bufferedimage);
        order.setIncludePreview(System180.previewCheck.isSelected());
        order.setRebateFactor(1.0F);
        order.setMagicNumber(s9);
        order.setOfferAssembly(System180.deliveryCheck != null ? System180.deliveryCheck.isSelected() : false);
        order.setAssemblyCost(f);
        // With global flag 0x100000 the stored items go in as is. Otherwise they are wrapped in
        // one StorageSummary whose dimensions are truncated to int.
        if((System180.getUserMode() & 0x100000) != 0)
        {
            order.setPositions(AppearanceFactory.getComponentList());
        } else
        {
            StorageSummary itemsummary = new StorageSummary();
            itemsummary.setDimensions((int)f1, (int)f2, (int)f3);
            itemsummary.setParts(AppearanceFactory.getComponentList());
            ArrayList arraylist = new ArrayList();
            arraylist.add(itemsummary);
            order.setPositions(arraylist);
        }
        if(System180.mainCube != null)
        {
            order.setContact(System180.contactCombo.getSelectedItem().toString());
            owner.currentConsignee = (Customer)owner.consigneeModel.getValueAt(System180.contactCombo.getSelectedIndex(), 1);
            // The order is attached to the consignee, and saved under Orders, only when its
            // comment is non-empty.
            if(order.getNumber().length() != 0)
            {
                owner.currentConsignee.addOrder(order);
                owner.consigneeModel.saveAndRefresh();
            }
        }
        if(order.getNumber().length() != 0)
            owner.saveFile(System180.dataDir.getPath() + File.separator + "Orders" + File.separator, order.getNumber(), true, bufferedimage);
        System180.mainCube.getCode().substring(0, 4);
        String s10 = "";
        // The locales array must stay index-aligned with the language combo entries.
        String s11 = System180.locales[System180.languageCombo.getSelectedIndex()].getLanguage();
        order.setLanguageCode(s11);
        String s12 = owner.orderSender.createPdf(order, System180.mainCube, System180.currentShape, s11, owner.currentConsignee);
        // A null result from buildOrder means no dialog is shown.
        if(s12 != null)
        {
            owner.clearStatus();
            String s13;
            // s13 is the address named in the prompt, and s14 goes to SendEmailAction as the
            // recipient. Mode 4 swaps the roles of the main cube and the consignee.
            if(sendMode == 0)
                s13 = System180.companyItem.getBillingAddress().getEmail();
            else
            if(sendMode == 4)
                s13 = System180.mainCube.getBillingAddress().getEmail();
            else
                s13 = owner.currentConsignee.getBillingAddress().getEmail();
            String s14;
            if(sendMode == 4)
                s14 = owner.currentConsignee.getBillingAddress().getEmail();
            else
                s14 = System180.mainCube.getBillingAddress().getEmail();

			owner.sendDialog = new BugReportDialog(owner);
            EmailStatusPanel panel = owner.sendDialog.getPanel();
            if(sendMode == 0)
                panel.getHeadingLabel().setText("Auftrag an Musterfirma versenden?");
            else
                panel.getHeadingLabel().setText(ResourceBundle.getBundle("com/qualetec/gui/Bundle").getString("EmailStatusPanel.sendLabel.text") + " <" + s13 + ">?");
            // Cancel is replaced by an OpenUrlAction that carries the built order string s12.
            panel.getCancelButton().setAction(new OpenUrlAction(owner, UIManager.getString("OptionPane.cancelButtonText"), s12));
            panel.getSendButton().setAction(new SendEmailAction(owner, ResourceBundle.getBundle("com/qualetec/gui/Bundle").getString("EmailStatusPanel.sendButton.text"), order, s14, s13, s12));
            panel.getExtraComponent().setVisible(true);
            JProgressBar jprogressbar = panel.getProgressBar();
            // Fast mode hides the progress bar. SendEmailAction shows it again once sending
            // starts.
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
