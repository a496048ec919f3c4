package com.qualetec.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Login form: a prompt, the user field, the password field and OK / Cancel. The proxy login
 * dialog reads both fields on OK; the dealer login shows one step at a time (user, then password)
 * and its listeners record in the panel whether each step was accepted.
 */
public class LoginPanel extends JPanel {

    private JLabel promptLabel;
    private JPasswordField userField;
    private JLabel passwordLabel;
    private JPasswordField passwordField;
    private JButton okButton;
    private JButton cancelButton;

    private boolean userAccepted = false;
    private boolean passwordAccepted = false;
    /** The entries must pass the login check; there is no way to switch it off. */
    private boolean verificationRequired = true;
    /** Where the login check looks the user up (the location of the dealer profiles). */
    private String loginTarget = null;

    public LoginPanel() {
        initComponents();
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("com/qualetec/gui/Bundle");
        promptLabel = new JLabel(bundle.getString("LoginPanel.promptLabel.text"));
        userField = new JPasswordField(20);
        // The user name is shown as typed.
        userField.setEchoChar((char) 0);
        passwordLabel = new JLabel(bundle.getString("LoginPanel.passwordLabel.text"));
        passwordField = new JPasswordField(20);
        okButton = new JButton(bundle.getString("LoginPanel.okButton.text"));
        cancelButton = new JButton(bundle.getString("LoginPanel.cancelButton.text"));

        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        add(promptLabel, c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(userField, c);
        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        add(passwordLabel, c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(passwordField, c);

        JPanel buttons = new JPanel();
        buttons.add(cancelButton);
        buttons.add(okButton);
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        add(buttons, c);
    }

    public JLabel getPromptLabel() {
        return promptLabel;
    }

    public JPasswordField getUserField() {
        return userField;
    }

    public JLabel getPasswordLabel() {
        return passwordLabel;
    }

    public JPasswordField getPasswordField() {
        return passwordField;
    }

    public JButton getOkButton() {
        return okButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    public void setUserAccepted(boolean accepted) {
        userAccepted = accepted;
    }

    public void setPasswordAccepted(boolean accepted) {
        passwordAccepted = accepted;
    }

    public boolean isVerificationRequired() {
        return verificationRequired;
    }

    public String getLoginTarget() {
        return loginTarget;
    }

    public void setLoginTarget(String target) {
        loginTarget = target;
    }
}
