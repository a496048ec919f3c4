/*
 * Copies a contact dialog's inputs into the given PersonRecord and saves it through the owner,
 * then hides the dialog.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JDialog;

class SaveDialogListener implements ActionListener
{
	final System180 owner;
	final PersonRecord contact;
	final com.qualetec.gui.NameInputPanel form;
	final JComboBox combo;
	final com.qualetec.gui.ContactFieldsPanel fields;
	final JDialog dialog;
	
	SaveDialogListener(System180 owner,
						final PersonRecord contact, com.qualetec.gui.NameInputPanel form, final JComboBox combo,
						final com.qualetec.gui.ContactFieldsPanel fields, final JDialog dialog)
	{
		this.owner = owner;
		this.contact = contact;
		this.form = form;
		this.combo = combo;
		this.fields = fields;
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// Only type 0 records carry a name and code; if the name fails validation the handler
		// returns early, saving nothing and leaving the dialog open.
		if (contact.getType() == 0)
		{
			final String tmp = form.getNameField().getText();
			if (!owner.validateName(tmp, form.isNameRequired())) return; 
			
			contact.setName(form.getNameField().getText());
			contact.setCode(form.getCodeField().getText());    							
		}
		
		// Index 0 of the title combo is skipped, so the title is set only for later entries.
		if (combo.getSelectedIndex() > 0) contact.setTitle(combo.getSelectedItem().toString());
							
		contact.setLastName(fields.getLastNameField().getText());
		contact.setFirstName(fields.getFirstNameField().getText());
		contact.setPhone(fields.getPhoneField().getText());
		contact.setEmail(fields.getEmailField().getText());
		owner.saveContact(contact);    							
		dialog.setVisible(false);
	}
}
