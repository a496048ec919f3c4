/*
 * Cancel-button handler for a ChoiceDialog: stores JOptionPane.CANCEL_OPTION as the dialog's
 * result, then hides the dialog.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class CancelListener implements ActionListener
{
  final ChoiceDialog d;

  CancelListener(ChoiceDialog d)
  {
    this.d = d;
  }

  public void actionPerformed(ActionEvent e)
  {
    d.setResult(JOptionPane.CANCEL_OPTION);
    d.setVisible(false);
  }
}
