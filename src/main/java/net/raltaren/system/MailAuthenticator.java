/*
 * Supplies the SMTP login to a JavaMail session, and offers no credentials when either the user or
 * the password is empty.
 */
package net.raltaren.system;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class MailAuthenticator extends Authenticator
{
	String user = "";
	String password = "";
	final MailSender outer;

	public MailAuthenticator(MailSender mailSender, String user, String password)
	{
		outer = mailSender;
		this.user = user;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		if (user.length() != 0 && password.length() != 0)
		{
			return new PasswordAuthentication(user, password);
		}
		return null;
	}
}
