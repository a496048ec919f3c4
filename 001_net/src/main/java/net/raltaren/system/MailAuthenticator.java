/*
 * Supplies a fixed user name and password to a JavaMail session when it asks for credentials.
 */
package net.raltaren.system;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class MailAuthenticator extends Authenticator {

    final MailSender owner;
    String user = "";
    String password = "";
    
    public MailAuthenticator(MailSender owner, String user, String password) {
        super();
        this.owner = owner;
        this.user = user;
        this.password = password;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        // An empty user or password yields null, so no credentials are offered; a null user or
        // password throws here instead.
        if (user.equals("") || password.equals("")) {
            return null;            
        }
        PasswordAuthentication pa = new PasswordAuthentication(user,password);
        return pa;
    }


}
