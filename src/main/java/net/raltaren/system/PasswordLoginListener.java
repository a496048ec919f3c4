/*
 * Handles the button for the first step of a two-step login. When verification is required, it
 * checks the value in the user field. If the step passes, it hides the first-step button and
 * field, sets the prompt to the password text, and shows and focuses the confirmation field and
 * its button.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPasswordField;

import com.qualetec.gui.LoginPanel;

class PasswordLoginListener implements ActionListener {

  final System180 owner;
  final LoginPanel panel;
  final String expectedPassword;
  final JButton passwordButton;
  final JPasswordField passwordField;
  final JPasswordField confirmField;
  final JButton confirmButton;

  PasswordLoginListener(System180 owner, LoginPanel panel, String expected, JButton button, JPasswordField field, JPasswordField confirmField, JButton confirmButton) {
    this.owner = owner;
    this.panel = panel;
    this.expectedPassword = expected;
    this.passwordButton = button;
    this.passwordField = field;
    this.confirmField = confirmField;
    this.confirmButton = confirmButton;
  }

  public void actionPerformed(ActionEvent event) {
    // Clearing acceptance first means either early return leaves the user step rejected and the
    // first-step controls visible.
    panel.setUserAccepted(false);
    if (panel.isVerificationRequired()) {
      String enteredPassword = new String(panel.getUserField().getPassword());
      if (enteredPassword.equals(expectedPassword)) return;
      else if (!owner.validateUsername(enteredPassword, panel.getLoginTarget())) return;
    }
    // The swap below runs only after acceptance is set, so the second step is never shown while
    // acceptance is false.
    panel.setUserAccepted(true);
    passwordButton.setVisible(false);
    passwordField.setVisible(false);
    panel.getPromptLabel().setText(System180.messages.getString("loginPanel.password.text"));
    confirmField.setVisible(true);
    confirmButton.setVisible(true);
    confirmField.requestFocus();
  }
  
}
