/*
 * Turns the selected combo entry into a three-character prefix and splices it into the owner's
 * customer number, if one is set.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

class CountryCodeListener implements ActionListener
{
	final System180 owner;
	
	CountryCodeListener(System180 owner)
	{
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e) 
	{
		String item = ((JComboBox) e.getSource()).getSelectedItem().toString();
		final String[] tmp = item.split(" ");
		owner.prefixCode = tmp[tmp.length - 1].toUpperCase();
		owner.prefixCode = owner.prefixCode.replaceAll("\u00c4", "AE");
		owner.prefixCode = owner.prefixCode.replaceAll("\u00d6", "OE");
		owner.prefixCode = owner.prefixCode.replaceAll("\u00dc", "UE");
		owner.prefixCode = owner.prefixCode.replaceAll("\u00df", "SS");
		// Underscore padding then cutting keeps the prefix exactly three long: "DE" becomes
		// "DE___", then "DE_".
		owner.prefixCode += "___";
		owner.prefixCode = owner.prefixCode.substring(0, 3);
		if (owner.customerNumber != null)
		{
			// Replaces characters 4 to 8 with "-PPP-", so the stored number must hold at least 9
			// characters.
			owner.customerNumber = owner.customerNumber.substring(0, 4) + "-" + owner.prefixCode + "-" +
								  owner.customerNumber.substring(9, owner.customerNumber.length());
			System180.customerNumberLabel.setText(owner.customerNumber);
		}
	}
}
