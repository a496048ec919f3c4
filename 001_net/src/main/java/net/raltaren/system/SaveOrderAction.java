/*
 * Turns the filled-in order dialog into a saved order and offers to send it. actionPerformed
 * validates the order and contact data and stores the dialog choices in settings. It then derives
 * a coded order ID from dates, counts, weight, price and area, packs everything into an OrderData
 * and attaches it to the selected contact's OrderRecord. It saves the order under the Orders
 * folder and passes it to the frame's order writer. When the writer returns a file, a status
 * dialog binds send and cancel to actions on that file.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.ParseException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

class SaveOrderAction extends AbstractAction {
	final System180 frame;
	
	SaveOrderAction(System180 frame) {
		super();
		this.frame = frame;
	}

	public void actionPerformed(ActionEvent e) {
		
		// The readiness result is also kept in the shared static orderReady flag. If it is false,
		// or customer or dealer data is missing, the order dialog is only hidden.
		System180.orderReady = System180.checkOrderData(true);
		{
			if (System180.orderReady && (System180.customerData != null && System180.dealerData != null)) {
				
				// ask for a contact as long as none exists
				if(System180.dealerData != null) {
					// Repeats until the contact combo box has at least one entry. Each pass resets
					// contactIndex, starts a fresh OrderRecord and opens the contact dialog with
					// mask 8; Cancel aborts the whole save.
					while(System180.contactComboBox.getItemCount() == 0) {
						frame.contactIndex = -1;
						frame.orderRecord = new OrderRecord();
						frame.showContactDialog(null, 8);
						if (frame.dialogResult == JOptionPane.CANCEL_OPTION) return;
					}
				}				
				
				int itemCount = 1;
 
				// check if itemCount was typed
				if (System180.quantityField.getText().equals("")) System180.quantityField.setText("1");
				// An empty quantity field is set to "1" first; other non-integer text such as "2a"
				// prints a stack trace and aborts before any settings are written.
				try { itemCount = Integer.parseInt(System180.quantityField.getText()); }
				catch (NumberFormatException nfe) { nfe.printStackTrace(); return; }

				// check type of order
				int type = (System180.dealerData != null) ? ((System180.typeComboBox.getSelectedIndex() == 0) ? OrderData.KIND_SINGLE : (System180.typeComboBox.getSelectedIndex() == 1) ? OrderData.KIND_DOUBLE : OrderData.KIND_NONE) : OrderData.KIND_QUAD;		
				// The type combo box index 0 gives KIND_SINGLE, index 1 gives KIND_DOUBLE and any
				// other index gives KIND_NONE; with no dealer the type is KIND_QUAD. The mask is 8
				// for KIND_NONE and 24 otherwise.
				int mask = (type == OrderData.KIND_NONE) ? 8 : 24;

				// update current OrderRecord
				if(System180.dealerData != null) {
					// The selected index becomes contactIndex before updateOrderRecord copies the
					// edits into the current record.
					frame.contactIndex = System180.contactComboBox.getSelectedIndex();
					frame.updateOrderRecord(frame.orderRecord);
				}
				
				// When the same-address box is unchecked, the recipient is checked as a company.
				boolean isCompanyFlag = !System180.addressPanel.getSameAddressCheckBox().isSelected();

				boolean toSent;
				// Both checks always run; &= leaves toSent true only when both the sender and the
				// recipient pass.
				toSent =  frame.checkUserData(System180.senderData, mask, false);
				toSent &= frame.checkUserData(System180.recipientData, mask, isCompanyFlag);

				if(!toSent) {

					// ask for the missing contact information
					System180.senderData.setMarkMissing(true);
					// Missing fields are marked only while the contact dialog is open and are
					// unmarked afterwards whatever the result; any result other than OK aborts the
					// save.
					System180.recipientData.setMarkMissing(true);
					
					frame.showContactDialog(System180.bundle.getString("editContactDialog.title2"), 24);	

					
					System180.senderData.setMarkMissing(false);
					System180.recipientData.setMarkMissing(false);

					if(frame.dialogResult != JOptionPane.OK_OPTION) return;
				}

				// Bestellzaehler und Datum speichern
				System180.settings.setProperty("orderCount", frame.orderCount);  
				// The order counter and date are stored before the ID is built, so they persist
				// even if writing the order fails later.
				System180.settings.setProperty("ymd", frame.orderYmd);  

				// aktuelle Auswahl speichern
				if (System180.languageComboBox != null) System180.settings.setProperty("order.languageComboBox.select", System180.languageComboBox.getSelectedItem().toString());
				if (System180.contactComboBox != null) System180.settings.setProperty("order.contactComboBox.select", System180.contactComboBox.getSelectedItem().toString());
				if (System180.salespersonComboBox != null) System180.settings.setProperty("order.salespersonComboBox.select", System180.salespersonComboBox.getSelectedItem().toString());
				if (System180.previewCheckBox != null) System180.settings.setProperty("order.previewCheckBox.select", new Boolean(System180.previewCheckBox.isSelected()).toString());
				if (System180.overviewCheckBox != null) System180.settings.setProperty("order.overviewCheckBox.select", new Boolean(System180.overviewCheckBox.isSelected()).toString());

				// The order dialog is hidden before the ID is built and the order is written.
				System180.orderDialog.setVisible(false);

				// Erzeuge Auftrags-Nr.
				String ymd = System180.orderDateText.substring(0,2) + "0" + System180.orderDateText.substring(3,5) + "0" + System180.orderDateText.substring(6,8);
				// Each date is reduced to eight characters: characters 0–1, 3–4 and 6–7 of the
				// date text, joined with "0". ymd_done is always eight zeros.
				String ymd_done = "00000000";
				String ymd_due = System180.dueDateText.substring(0,2) + "0" + System180.dueDateText.substring(3,5) + "0" + System180.dueDateText.substring(6,8);
				// Each part is left-padded with zeros and cut to its last N characters. itemCount
				// 7 gives "007" and positionCount 42 gives "00042", so order_order is "00700042".
				// Longer values lose their leading digits, so 1234 becomes "234".
				String order_header = "00" + itemCount; order_header = order_header.substring(order_header.length() - 3, order_header.length());
				String order_positions = "00000" + frame.positionCount; order_positions = order_positions.substring(order_positions.length() - 5, order_positions.length());
				String order_order = order_header + order_positions;
				// Weight, price and area are scaled by 100 and truncated to int before padding to
				// eight characters; for example, weight 12.345 gives 1234 and then "00001234".
				String weight_pos = "00000000" + (int)(frame.weight * 100.0); weight_pos = weight_pos.substring(weight_pos.length() - 8, weight_pos.length());
				String sheets_pos = "00000000" + frame.sheetCount; sheets_pos = sheets_pos.substring(sheets_pos.length() - 8, sheets_pos.length());
				String price_pos = "00000000" + (int)(System180.dealerData.getPrice() * 100f); price_pos = price_pos.substring(price_pos.length() - 8, price_pos.length());
				String sheets_area = "00000000" + (int)(System180.customerData.getArea() * 100f); sheets_area = sheets_area.substring(sheets_area.length() - 8, sheets_area.length());				
				// The ID is "3D-" followed by the eight encoded parts joined by "-", then a single
				// block of the eight checksums with no separators, in the same part order.
				String oid_rsa = "3D-" + frame.encode(ymd, "SAMPLECORP");
				oid_rsa += "-" + frame.encode(ymd_done, "SAMPLECORP");
				oid_rsa += "-" + frame.encode(ymd_due, "SAMPLECORP");
				oid_rsa += "-" + frame.encode(order_order, "SAMPLECORP");
				oid_rsa += "-" + frame.encode(weight_pos, "SAMPLECORP");
				oid_rsa += "-" + frame.encode(sheets_pos, "SAMPLECORP");
				oid_rsa += "-" + frame.encode(price_pos, "SAMPLECORP");
				oid_rsa += "-" + frame.encode(sheets_area, "SAMPLECORP");
				oid_rsa += "-" + frame.checksum(ymd);
				oid_rsa += frame.checksum(ymd_done);
				oid_rsa += frame.checksum(ymd_due);
				oid_rsa += frame.checksum(order_order);
				oid_rsa += frame.checksum(weight_pos);
				oid_rsa += frame.checksum(sheets_pos);
				oid_rsa += frame.checksum(price_pos);
				oid_rsa += frame.checksum(sheets_area);

				// The flags start at 0 and each bit is distinct, so every ^= acts as a set. The
				// bits are 1 for preview, 8 for overview, 0x10 for dealer print type 1, 0x1000 for
				// an NDA box that is present but unchecked, and 0x100000 from the feature flags.
				int statusFlags = 0;
				if (System180.isPreviewEnabled()) statusFlags ^= 1;
				if (System180.overviewCheckBox.isSelected()) statusFlags ^= 8;
				if (System180.dealerData.getPrintType() == 1) statusFlags ^= 0x10;
				if (System180.ndaCheckBox != null) {
					if (System180.ndaCheckBox.isSelected() == false) statusFlags ^= 0x1000;
				}

				// The total stays 0 when the total field is absent or its text does not parse; a
				// ParseException only prints its stack trace.
				float fiat = 0f;
				try {
					if (System180.totalField != null) {
						Number number = System180.numberFormat.parse(System180.totalField.getText());
						if (number instanceof Long) {
							fiat = ((Long)number).floatValue();
						} else if (number instanceof Double) {
							fiat = ((Double)number).floatValue();
						} else if (number instanceof Float) {
							fiat = ((Float)number).floatValue();
						} else if (number instanceof Integer) {
							fiat = ((Long)number).intValue();
						}
					}
				} catch (ParseException pe) { pe.printStackTrace(); }

				if ((System180.getFeatureFlags() & 0x100000) != 0){
					statusFlags ^= 0x100000;
				}

				// create preview bitmap
				BufferedImage thumbnail = null;
				// The white image is created only when preview or overview is checked; it goes
				// both to the OrderData and to saveOrder.
				thumbnail = (System180.previewCheckBox.isSelected() || System180.overviewCheckBox.isSelected()) 
						? Appearances.createImage(Color.white, -1, -1)
								: null;

				double weight = 0d;

				OrderData orderData = new OrderData(type);
				orderData.setFlags(statusFlags);
				orderData.setDate(frame.orderDate);
				orderData.setQuantity(itemCount);
				orderData.setSize(System180.sizeField.getText());					
				orderData.setFileName(frame.orderFileName);
				orderData.setWeight(frame.weight);
				orderData.setSheetCount(frame.sheetCount);
				orderData.setLabel(new String(
						Appearances.getTotalWidth() + " x " + Appearances.getTotalHeight() + " x " + Appearances.getTotalDepth()));
				orderData.setTitle(System180.titleField.getText());
				orderData.setPreviewImage(thumbnail);
				orderData.setPreviewRequested(System180.previewCheckBox.isSelected());
				orderData.setScale(1.0f);

				// The language field carries the generated order ID; the language code passed to
				// writeOrder comes from the selected locale instead.
				orderData.setLanguage(oid_rsa);

				orderData.setUrgent((System180.urgentCheckBox != null) ? System180.urgentCheckBox.isSelected() : false);
				orderData.setTotal(fiat);

				// Line material is attached only under the same feature bit that adds 0x100000 to
				// the flags.
				if ((System180.getFeatureFlags() & 0x100000) != 0){
					orderData.setLines(Appearances.getLines());
				}
				
				if(System180.dealerData != null) {
					orderData.setContact(System180.contactComboBox.getSelectedItem().toString());
					// The record is re-read from column 1 of the contact table at the selected row
					// and replaces frame.orderRecord.
					frame.orderRecord = (OrderRecord)frame.contactTableModel.getValueAt(System180.contactComboBox.getSelectedIndex(), 1);		
					
					if (!orderData.getFileName().equals("")) {
						frame.orderRecord.addItem(orderData);
						frame.contactTable.refresh();
					}
				}
				
				if (!orderData.getFileName().equals("")) { 
					// The order is saved to the dataDirectory's Orders folder under its file name
					// together with the thumbnail; an empty file name skips saving here and skips
					// adding the order to the record above.
					frame.saveOrder(System180.dataDirectory.getPath() + File.separator + "Orders" + File.separator, orderData.getFileName(), true, thumbnail);
				}

				System180.dealerData.getName().substring( 0, Math.min(4, System180.dealerData.getName().length()));

				String sender = "";
				int country_index = System180.languageComboBox.getSelectedIndex();
				String language = System180.locales[country_index].getLanguage();
				String dmFile = null;
				// writeOrder returns the path of the written file or null; on null the action ends
				// with no status dialog.
				dmFile = frame.orderWriter.writeOrder(orderData, System180.dealerData, System180.customerData, language, frame.orderRecord);
				if(dmFile != null) {
					
					frame.cleanUpOrder();
					
					String title = "";
					String dmTarget = "";

					// title is the address shown in the prompt: the manufacturer for KIND_NONE,
					// the dealer for KIND_QUAD, and the contact record otherwise. dmTarget is the
					// contact record for KIND_QUAD and the dealer otherwise.
					if(type == OrderData.KIND_NONE) {
						title = System180.manufacturerData.getAddress().getEmail();
					} else if(type == OrderData.KIND_QUAD) {
						title = System180.dealerData.getAddress().getEmail();
					} else {
						title = frame.orderRecord.getAddress().getEmail();
					}
					if(type == OrderData.KIND_QUAD) {
						dmTarget = frame.orderRecord.getAddress().getEmail();
					} else {
						dmTarget = System180.dealerData.getAddress().getEmail();							
					}
					frame.statusDialog = new BugReportDialog(frame);
					com.qualetec.gui.EmailStatusPanel esp = frame.statusDialog.getStatusPanel();
					if(type == OrderData.KIND_NONE) {
						esp.getSendLabel().setText("Auftrag an Musterbau versenden?");
					}	else {
						esp.getSendLabel().setText(ResourceBundle.getBundle("com/qualetec/gui/Bundle").getString("EmailStatusPanel.sendLabel.text")
								+ " "
								+ "<" + title + ">?");
					}

					// Cancel is bound to OpenPathAction on the written file, and Send passes the
					// order, both addresses and the file to SendOrderAction.
					esp.getCancelButton().setAction(new OpenPathAction(
							frame, UIManager.getString("OptionPane.cancelButtonText"),
							dmFile));

					esp.getSendButton().setAction(new SendOrderAction(
							frame, ResourceBundle.getBundle("com/qualetec/gui/Bundle").getString("EmailStatusPanel.sendButton.text"),
							orderData,
							dmTarget,
							title,dmFile));

					JProgressBar pb = esp.getProgressBar();
					// In quiet mode the progress bar is hidden; otherwise it is set to determinate
					// mode.
					if (System180.quietMode) {
						pb.setVisible(false);
					} else {
						pb.setIndeterminate(false);					
					}
					
					frame.statusDialog.showDialog(true);
				}
			} else {
				System180.orderDialog.setVisible(false);
			}
		}
	}
}
