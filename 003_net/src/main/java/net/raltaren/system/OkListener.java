/*
 * OK-button handler for a ChoiceDialog: stores JOptionPane.OK_OPTION as the dialog's result, then
 * hides the dialog.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class OkListener implements ActionListener
{
  final ChoiceDialog d;

  OkListener(ChoiceDialog d)
  {
    this.d = d;
  }

  public void actionPerformed(ActionEvent e)
  {
    d.setResult(JOptionPane.OK_OPTION);
    d.setVisible(false);
  }
}
