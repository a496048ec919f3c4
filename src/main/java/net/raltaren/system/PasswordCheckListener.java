/*
 * Handles the login button. It hides the login dialog and marks the password as accepted only when
 * verification is not required, or when the checks below fall through.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.qualetec.gui.LoginPanel;

class PasswordCheckListener implements ActionListener {

  final System180 owner;
  final LoginPanel panel;
  final String expected;

  PasswordCheckListener(System180 owner, LoginPanel panel, String expected) {
    this.owner = owner;
    this.panel = panel;
    this.expected = expected;
  }

  public void actionPerformed(ActionEvent event) {
    // Acceptance is reset first, so every early return leaves it false and keeps the dialog open.
    panel.setPasswordAccepted(false);
    if (panel.isVerificationRequired()) {
      String password = new String(panel.getPasswordField().getPassword());
      if (password.equals(expected)) return;
      else if (!owner.validateUsername(new String(panel.getUserField().getPassword()), panel.getLoginTarget())) return;
    }
    panel.setPasswordAccepted(true);
    System180.loginDialog.setVisible(false);
  }

}
