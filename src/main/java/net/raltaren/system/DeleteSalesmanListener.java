/*
 * Deletes the agent selected in the salesman combo box after a yes/no confirmation, then reloads
 * the agent list. A selection that is not a Customer2, including null, does nothing.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

class DeleteSalesmanListener implements ActionListener {

  final System180 owner;
  final JComboBox salesmanBox;

  DeleteSalesmanListener(System180 owner, JComboBox box) {
    this.owner = owner;
    this.salesmanBox = box;
  }

  public void actionPerformed(ActionEvent event) {

    Object selected = salesmanBox.getSelectedItem();
    if (selected instanceof Customer2) {
      String message = System180.messages.getString("deleteSalesmanDialog.msg");
      // Only the first "*" in the message is replaced by the full name, so "Delete *?" becomes
      // "Delete " plus the name plus "?". With no "*", the message is shown as written.
      int divider = message.indexOf("*");
      if (divider != -1) message = message.substring(0, divider)
        + ((Customer2)selected).getFullName()
        + message.substring(divider + 1);
      // Any answer other than yes keeps the
      // agent.
      if (JOptionPane.showConfirmDialog(System180.salesmanPanel, message, "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
        owner.deleteAgent((Customer2)selected);
        owner.loadAgents();
      }
    }
  }
  
}
