package net.raltaren.system;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;

import com.qualetec.gui.LoginPanel;

class PasswordEchoKeyListener extends KeyAdapter {

  final System180 owner;
  final LoginPanel panel;
  final JPasswordField passwordField;
  final String placeholder;
  boolean placeholderShown = false;

  PasswordEchoKeyListener(System180 owner, LoginPanel panel, JPasswordField field, String placeholder) {
    this.owner = owner;
    this.panel = panel;
    this.passwordField = field;
    this.placeholder = placeholder;
  }

  public void keyPressed(KeyEvent event) {
    panel.setPasswordAccepted(false);
    if (!placeholderShown) {
      placeholderShown = true;
      passwordField.setText("");
      passwordField.setEchoChar('\u25CF');
    } else if (event.getKeyCode() == (int)10) {
      if (panel.isVerificationRequired()) {
        String password = new String(panel.getPasswordField().getPassword());
        if (password.equals(placeholder)) return;
      }
      panel.setPasswordAccepted(true);
      System180.loginDialog.setVisible(false);
    }
  }

  public void keyReleased(KeyEvent event) {
    char[] password = passwordField.getPassword();
    if (password.length == 0) {
      placeholderShown = false;
      passwordField.setEchoChar('\u0000');
      passwordField.setText(placeholder);
    } else if (new String(password).equals(placeholder)) {
      placeholderShown = false;
      passwordField.setEchoChar('\u0000');
    }
  }
  
}
