/*
 * Cancel-button listener that marks the bug report as cancelled and hides the dialog, which lets a
 * modal showDialog return.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogCloseListener3 implements ActionListener
{
	final BugReportDialog dialog;
	DialogCloseListener3(BugReportDialog dialog)
	{
		this.dialog=dialog;
	}
	public void actionPerformed(ActionEvent e)
  {
		dialog.result=2;
		dialog.setVisible(false);
  }
}
