/*
 * Authenticator that answers credential requests by showing one reused login dialog. A cancel
 * returns null; otherwise the entered user and password are also stored in the http.proxyUser and
 * http.proxyPassword system properties.
 */
package net.raltaren.system;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyAuthenticator extends Authenticator
{
	LoginDialog loginDialog=new LoginDialog(null);
	protected PasswordAuthentication getPasswordAuthentication()
	{
		loginDialog.showDialog();
		if (loginDialog.isCancelled()) return null;
		String user = loginDialog.getUser();
		char[] pwd = loginDialog.getPassword();
		System.setProperty("http.proxyUser", user);
		System.setProperty("http.proxyPassword",new String(pwd));
		return new PasswordAuthentication(user,pwd);
	}
}
