/*
 * Shows a password field's default text in plain characters until the user types. The first key
 * press clears it and turns on masking, and Enter then accepts the password and hides the login
 * dialog. Emptying the field restores the default text.
 */
package net.raltaren.system;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;

class PasswordEchoKeyListener extends KeyAdapter {

    /**
     * True once a key press has removed the default text. Key release sets it back to false when
     * the field is empty or holds the default text again.
     */
    boolean cleared;
    final com.qualetec.gui.LoginPanel loginPanel;
    final JPasswordField passwordField;
    final String defaultPassword;
    final System180 owner;

    PasswordEchoKeyListener(System180 system180, com.qualetec.gui.LoginPanel panel, JPasswordField jpasswordfield, String s) {
        owner = system180;
        cleared = false;
        loginPanel = panel;
        passwordField = jpasswordfield;
        defaultPassword = s;
    }

    @Override
    public void keyPressed(KeyEvent keyevent) {
        loginPanel.setPasswordAccepted(false);
        if (!cleared) {
            cleared = true;
            passwordField.setText("");
            // Each typed character is then shown as a filled circle.
            passwordField.setEchoChar('\u25CF');
        } else if (keyevent.getKeyCode() == 10) {
            if (loginPanel.isVerificationEnabled() && loginPanel.getPasswordField().getText().equals(defaultPassword)) {
                return;
            }
            loginPanel.setPasswordAccepted(true);
            System180.loginDialog.setVisible(false);
        }
    }

    @Override
    public void keyReleased(KeyEvent keyevent) {
        char ac[] = passwordField.getPassword();
        if (ac.length == 0) {
            cleared = false;
            // An echo char of '\0' shows the restored default text unmasked.
            passwordField.setEchoChar('\0');
            passwordField.setText(defaultPassword);
        } else if ((new String(ac)).equals(defaultPassword)) {
            cleared = false;
            passwordField.setEchoChar('\0');
        }
    }
}
