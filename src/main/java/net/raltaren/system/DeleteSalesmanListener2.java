/*
 * Removes the chosen salesman from the combo after confirmation and rewrites the reseller.salesman
 * setting from the remaining entries.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class DeleteSalesmanListener2 implements ActionListener
{
	final System180 owner;
	
	DeleteSalesmanListener2(System180 owner)
	{
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e) 
	{
		// Index 0 is never deleted; the rebuild below treats it as the "---" entry.
		if (System180.salesmanCombo.getSelectedIndex() > 0)
		{
			String msg = System180.messages.getString("deleteSalesmanDialog.msg");
			int starIndex = msg.indexOf("*");
			if (starIndex != -1)
			{
				// The first "*" in the message is replaced by the selected salesman's name.
				msg = msg.substring(0, starIndex) + System180.salesmanCombo.getSelectedItem().toString() + msg.substring(starIndex + 1);
			}
			
			if (JOptionPane.showConfirmDialog(owner, msg, "",  JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{					
				System180.salesmanCombo.removeItemAt(System180.salesmanCombo.getSelectedIndex());
				System180.salesmanCombo.validate();
				// The setting is a ";"-joined list led by "---", e.g. "---;A;B", rebuilt from
				// combo entries 1 onward.
				String salesmen = "---";
				for (int i = 1; i < System180.salesmanCombo.getItemCount(); i++) salesmen += ";" + System180.salesmanCombo.getItemAt(i).toString();
				System180.settings.setProperty("reseller.salesman", salesmen);
			}
		}
	}
}
