/*
 * Drives the first login field, which holds default text until the first key press clears it.
 * After that, Enter runs the user check and switches the dialog to the password entry, and any
 * other key clears a separate text field. Releasing a key while the field is empty puts the
 * default text back. The Enter path repeats LoginButtonListener step for step, so the two stay
 * consistent only if changed together.
 */
package net.raltaren.system;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

class PasswordKeyListener extends KeyAdapter {

    /**
     * Whether the default text has been removed. Key release resets it when the field is empty or
     * equals the default text again.
     */
    boolean cleared;
    final JPasswordField passwordField;
    final com.qualetec.gui.LoginPanel loginPanel;
    final String defaultPassword;
    final JButton primaryButton;
    final JPasswordField secondaryField;
    final JButton secondaryButton;
    final JTextField textField;
    final System180 owner;

    PasswordKeyListener(System180 system180, JPasswordField jpasswordfield, com.qualetec.gui.LoginPanel panel, String s, JButton jbutton, JPasswordField jpasswordfield1, JButton jbutton1, JTextField jtextfield) {
        owner = system180;
        cleared = false;
        passwordField = jpasswordfield;
        loginPanel = panel;
        defaultPassword = s;
        primaryButton = jbutton;
        secondaryField = jpasswordfield1;
        secondaryButton = jbutton1;
        textField = jtextfield;
    }

    @Override
    public void keyPressed(KeyEvent keyevent) {
        // When Enter is the very first key, it only clears the field and does not submit.
        if (!cleared) {
            cleared = true;
            passwordField.setText("");
        } else if (keyevent.getKeyCode() == 10) {
            // Cleared before checking, so a rejected Enter leaves the user marked as not accepted.
            loginPanel.setUserAccepted(false);
            if (loginPanel.isVerificationEnabled()) {
                String s = loginPanel.getUserField().getText();
                if (s.equals(defaultPassword)) {
                    return;
                }
                if (!owner.checkLogin(s, loginPanel.getCode())) {
                    return;
                }
            }
            loginPanel.setUserAccepted(true);
            primaryButton.setVisible(false);
            passwordField.setVisible(false);
            loginPanel.getPromptLabel().setText(System180.resources.getString("loginPanel.password.text"));
            secondaryField.setVisible(true);
            secondaryButton.setVisible(true);
            secondaryField.requestFocus();
        } else {
            // Any other key after the first empties textField.
            textField.setText("");
        }
    }

    @Override
    public void keyReleased(KeyEvent keyevent) {
        char ac[] = passwordField.getPassword();
        if (ac.length == 0) {
            cleared = false;
            passwordField.setText(defaultPassword);
        } else if ((new String(ac)).equals(defaultPassword)) {
            cleared = false;
        }
    }
}
