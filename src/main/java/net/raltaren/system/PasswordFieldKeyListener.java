/*
 * Drives the first step of a two-step login through key events on a field that shows placeholder
 * text while empty. Enter validates the entered name when verification is required. On success, it
 * hides this field and its button, swaps in the password prompt, and moves focus to the second
 * field.
 */
package net.raltaren.system;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import com.qualetec.gui.LoginPanel;

class PasswordFieldKeyListener extends KeyAdapter {

  final System180 owner;
  final JPasswordField passwordField;
  final LoginPanel panel;
  final String placeholder;
  final JButton firstButton;
  final JPasswordField secondField;
  final JButton secondButton;
  final JTextField textField;
  /**
   * Despite its name, this flag is true once the placeholder has been cleared for typing;
   * keyReleased sets it back to false.
   */
  boolean placeholderShown = false;

  PasswordFieldKeyListener(System180 owner, JPasswordField field, LoginPanel panel, String placeholder, JButton firstButton, JPasswordField secondField, JButton secondButton, JTextField textField) {
    this.owner = owner;
    this.passwordField = field;
    this.panel = panel;
    this.placeholder = placeholder;
    this.firstButton = firstButton;
    this.secondField = secondField;
    this.secondButton = secondButton;
    this.textField = textField;
  }

  public void keyPressed(KeyEvent event) {

    // The first key press after the placeholder is shown only clears the field; Enter is handled
    // only on later presses.
    if (!placeholderShown) {
      placeholderShown = true;
      passwordField.setText("");

    } else if (event.getKeyCode() == (int)10) {

      // The user flag is reset before checking, so a failed check leaves it false and keeps the
      // first step on screen.
      panel.setUserAccepted(false);
      if (panel.isVerificationRequired()) {
        String enteredPassword = new String(panel.getUserField().getPassword());
        if (enteredPassword.equals(placeholder)) return;
        else if (!owner.validateUsername(enteredPassword, panel.getLoginTarget())) return;
      }
      // Only the first-step controls are hidden; the second field gets focus so the password can
      // be typed at once.
      panel.setUserAccepted(true);
      firstButton.setVisible(false);
      passwordField.setVisible(false);
      panel.getPromptLabel().setText(System180.messages.getString("loginPanel.password.text"));
      secondField.setVisible(true);
      secondButton.setVisible(true);
      secondField.requestFocus();

    } else textField.setText("");
  }

  /**
   * Emptying the field restores the placeholder and resets the flag, so the next press clears it
   * again. Retyping the placeholder text exactly also resets the flag.
   */
  public void keyReleased(KeyEvent event) {
    char[] password = passwordField.getPassword();
    if (password.length == 0) {
      placeholderShown = false;
      passwordField.setText(placeholder);
    } else if (new String(password).equals(placeholder)) {
      placeholderShown = false;
    }
  }

}
