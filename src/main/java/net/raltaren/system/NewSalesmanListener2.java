/*
 * Asks for a new salesman name, appends it to the reseller.salesman setting, and adds and selects
 * it in the combo.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class NewSalesmanListener2 implements ActionListener
{
	final System180 owner;
	
	NewSalesmanListener2(System180 owner)
	{
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e) 
	{
		final String name = JOptionPane.showInputDialog(owner, System180.messages.getString("newSalesmanDialog.msg"), "");
		// A cancelled prompt (null) or an empty name changes nothing; a name already in the list
		// is added again.
		if (name != null && !name.equals(""))
		{
			// A missing setting starts from "---", so the first name gives "---;name".
			String salesmen = System180.settings.getProperty("reseller.salesman", "---");
			salesmen += ";" + name;
			System180.settings.setProperty("reseller.salesman", salesmen);
			System180.salesmanCombo.addItem(name);
			System180.salesmanCombo.setSelectedItem(name);
			System180.salesmanCombo.validate();
		}				
	}
}
