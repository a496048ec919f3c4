/*
 * Handles the first login step. When the entered user passes the check, it marks the user as
 * accepted on the login panel and swaps the visible controls from the user entry to the password
 * entry. PasswordKeyListener runs the same steps when Enter is pressed, so the two need to be
 * changed together.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPasswordField;

class LoginButtonListener implements ActionListener {

    final com.qualetec.gui.LoginPanel loginPanel;
    final String defaultPassword;
    final JButton primaryButton;
    final JPasswordField primaryField;
    final JPasswordField secondaryField;
    final JButton secondaryButton;
    final System180 owner;

    LoginButtonListener(System180 system180, com.qualetec.gui.LoginPanel panel, String s, JButton jbutton, JPasswordField jpasswordfield, JPasswordField jpasswordfield1, JButton jbutton1) {
        owner = system180;
        loginPanel = panel;
        defaultPassword = s;
        primaryButton = jbutton;
        primaryField = jpasswordfield;
        secondaryField = jpasswordfield1;
        secondaryButton = jbutton1;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        // Cleared first, so each rejected attempt leaves the user marked as not accepted.
        loginPanel.setUserAccepted(false);
        if (loginPanel.isVerificationEnabled()) {
            String s = loginPanel.getUserField().getText();
            // A user field that still holds the default text is rejected without calling
            // checkLogin.
            if (s.equals(defaultPassword)) {
                return;
            }
            if (!owner.checkLogin(s, loginPanel.getCode())) {
                return;
            }
        }
        loginPanel.setUserAccepted(true);
        // The primary button and field are hidden and the secondary pair is shown, and focus moves
        // so typing continues in the password field.
        primaryButton.setVisible(false);
        primaryField.setVisible(false);
        loginPanel.getPromptLabel().setText(System180.resources.getString("loginPanel.password.text"));
        secondaryField.setVisible(true);
        secondaryButton.setVisible(true);
        secondaryField.requestFocus();
    }
}
