/*
 * Handles the second login step. It clears the password-accepted flag and, when verification is
 * enabled, checks the entry again. On success it sets the flag and hides the shared login dialog.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LoginConfirmListener implements ActionListener {

    final com.qualetec.gui.LoginPanel loginPanel;
    final String defaultPassword;
    final System180 owner;

    LoginConfirmListener(System180 system180, com.qualetec.gui.LoginPanel panel, String s) {
        owner = system180;
        loginPanel = panel;
        defaultPassword = s;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        loginPanel.setPasswordAccepted(false);
        if (loginPanel.isVerificationEnabled()) {
            // A password field that still holds the default text is rejected, and the dialog stays
            // open.
            if (loginPanel.getPasswordField().getText().equals(defaultPassword)) {
                return;
            }
            if (!owner.checkLogin(loginPanel.getUserField().getText(), loginPanel.getCode())) {
                return;
            }
        }
        loginPanel.setPasswordAccepted(true);
        System180.loginDialog.setVisible(false);
    }
}
