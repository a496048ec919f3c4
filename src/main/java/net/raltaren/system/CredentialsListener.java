/*
 * Copies the typed user name and password from the dialog's panel into the dialog, then hides it.
 * The cancelled flag is left untouched.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CredentialsListener implements ActionListener {
	final LoginDialog dialog;
	
	CredentialsListener(LoginDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void actionPerformed( ActionEvent ev ) {
		dialog.user = dialog.panel.getUserField().getText();
		dialog.password = dialog.panel.getPasswordField().getPassword();
		dialog.setVisible( false );
	}
};
