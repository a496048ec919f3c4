/*
 * Save handler for the contact edit dialog: it checks the name and both address forms, and only
 * when all pass copies the form fields into the owner's current order, saves it through the
 * repository and closes the dialog. On failure nothing is saved and the dialog stays open. The
 * mode given at construction is handed on to address validation.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveContactListener implements ActionListener
{
	final System180 owner;
	final int mode;
	
	SaveContactListener(System180 owner, final int mode)
	{
		this.owner = owner;
		this.mode = mode;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		final String tmpname = System180.nameForm.getNameField().getText();
		boolean nameOk = true;
		
		if (!tmpname.equals(""))
		{
			// A name clashes when another combo entry has the same text; the entry at selectedRow
			// is skipped so an edited contact may keep its own name, while new contacts use -1 and
			// are checked against every entry.
			for (int i = 0; i < System180.contactCombo.getItemCount(); i++) if ( (i != owner.selectedRow) && 
					   															(tmpname.equals(System180.contactCombo.getItemAt(i).toString())) ) 
			{
				nameOk = false;
				break;
			}
		}
		else
		{
			// An empty name is always rejected.
			nameOk = false;
		}
		
		// The name label turns red on a rejected name and back to black once it passes.
		System180.nameForm.getNameLabel().setForeground(nameOk ? Color.black : Color.red);
		final boolean sameBilling = System180.nameForm.getSameBillingCheckBox().isSelected();
		
		// An empty form passes without validation; the secondary form's last argument is true only
		// when billing is not the same.
		final boolean addrPrimaryOk = System180.primaryForm.hasInput() ? owner.validateForm(System180.primaryForm, mode, false) : true;
		final boolean addrSecondaryOk = System180.secondaryForm.hasInput() ? owner.validateForm(System180.secondaryForm, mode, !sameBilling) : true;
		
		if ( (nameOk) &&
				 (addrPrimaryOk) && 
				 (addrSecondaryOk) )
		{						
			// Result 0 marks a successful save, where cancel sets 2.
			owner.editResult = 0;
			owner.currentOrder.setName(tmpname);
			owner.currentOrder.setFlag(sameBilling);
			ContactInfo rec = owner.currentOrder.getPrimary();
						
			// Index 0 of the title box is left out, so the stored title stays unchanged in that
			// case.
			if (System180.primaryForm.getTitleBox().getSelectedIndex() != 0) rec.setTitle(System180.primaryForm.getTitleBox().getSelectedItem().toString());
			
			rec.setCity(System180.primaryForm.getCityBox().getSelectedItem().toString());
			rec.setLastName(System180.primaryForm.getLastNameField().getText());
			rec.setNickname(System180.primaryForm.getNicknameField().getText());
			rec.setFirstName(System180.primaryForm.getFirstNameField().getText());
			rec.setPhone(System180.primaryForm.getPhoneField().getText());
			rec.setEmail(System180.primaryForm.getEmailField().getText());
			rec.setStreet(System180.primaryForm.getStreetField().getText());
			rec.setZipCode(System180.primaryForm.getZipCodeField().getText());
			rec.setCountry(System180.primaryForm.getCountryField().getText());
			rec.setState(System180.primaryForm.getStateField().getText());
			rec.setRegion(System180.primaryForm.getRegionField().getText());			
			
			rec = owner.currentOrder.getSecondary();
			
			if (System180.secondaryForm.getTitleBox().getSelectedIndex() != 0) rec.setTitle(System180.secondaryForm.getTitleBox().getSelectedItem().toString());
			
			rec.setCity(System180.secondaryForm.getCityBox().getSelectedItem().toString());
			rec.setLastName(System180.secondaryForm.getLastNameField().getText());
			rec.setNickname(System180.secondaryForm.getNicknameField().getText());
			rec.setFirstName(System180.secondaryForm.getFirstNameField().getText());
			rec.setPhone(System180.secondaryForm.getPhoneField().getText());
			rec.setEmail(System180.secondaryForm.getEmailField().getText());
			rec.setStreet(System180.secondaryForm.getStreetField().getText());
			rec.setZipCode(System180.secondaryForm.getZipCodeField().getText());
			rec.setCountry(System180.secondaryForm.getCountryField().getText());
			rec.setState(System180.secondaryForm.getStateField().getText());
			rec.setRegion(System180.secondaryForm.getRegionField().getText());
									
			// The repository's returned record replaces the current order, and the combo is
			// pointed at its name.
			owner.currentOrder = owner.contactRepository.save(owner.currentOrder);
			System180.contactCombo.setSelectedItem(owner.currentOrder.getName());
			System180.contactCombo.validate();
									
			System180.editDialog.setVisible(false);
		}
	}
}
