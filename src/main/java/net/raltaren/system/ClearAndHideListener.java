/*
 * Cancel handler: clears the dialog's user and password, marks it cancelled and hides it.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClearAndHideListener implements ActionListener {
	final LoginDialog dialog;
	
	ClearAndHideListener(LoginDialog parent ) {
		this.dialog = parent;
	}
	
	@Override
	public void actionPerformed( ActionEvent ev ) {
		dialog.user = null;
		dialog.password = null;
		dialog.cancelled = true;
		dialog.setVisible( false );
	}
};
