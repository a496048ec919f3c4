/*
 * Sends one plain-text email with optional file attachments over authenticated SMTP, reporting
 * null on success or an error text otherwise. The session takes its host from the caller, its port
 * from settings and auth turned on. The body becomes the first part of a multipart message and
 * each attachment is added after it. The message is then sent over a transport that is connected
 * with the given credentials and closed in a finally block.
 */
package net.raltaren.system;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender
{
	Locale locale = null;
	boolean debug = false;

	public MailSender(Locale locale)
	{
		this.locale = locale;
	}
		
	/**
	 * メールを送信
	 * @param from
	 * @param to
	 * @param subject
	 * @param bodyText
	 * @param fileNames
	 * @param smtpServer
	 * @param smtpID
	 * @param smtpPass
	 * @return String 処理の状態（nullは正常終了を表す）
	 */
	public String sendMail(String from, String to, String subject, String bodyText, String fileNames[], String smtpServer, String smtpID, String smtpPass)
	{
		Properties p = new Properties();
		p.put("mail.smtp.host", smtpServer);
		// The port is 25 unless the setting "smtpPort" names another.
		p.put("mail.smtp.port", System180.settings.getProperty("smtpPort", "25"));
		p.put("mail.smtp.auth", "TRUE");
		if (debug)
			p.put("mail.debug", "TRUE");
		// The authenticator carries the credentials for the session, and tr.connect below passes
		// them directly as well.
		Session session = Session.getInstance(p, new MailAuthenticator(this, smtpID, smtpPass));
		session.setDebug(debug);

		try
		{
			// This sets a JVM-wide system property, so it applies to later MIME encoding anywhere
			// in the process, not just this message.
			System.setProperty("mail.mime.charset", "UTF-8");

			Message message = new MimeMessage(session);

			message.setFrom(new InternetAddress(from));
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
			message.setSubject(subject);
			message.setSentDate(new Date());

			/* 本文を添付 */
			BodyPart bodyPart = new MimeBodyPart();
			bodyPart.setText(bodyText);

			/*
			 *  マルチパートにセットします
			 */
			Multipart mp = new MimeMultipart();
			mp.addBodyPart(bodyPart);

			/*
			 *  ファイルを添付
			 */
			if (fileNames != null)
			{
				for (int i = 0; i < fileNames.length; i++)
				{
					BodyPart filePart = new MimeBodyPart();

					// Null entries are skipped. The attachment name is the text after the last
					// separator, or the whole string when there is none, because lastIndexOf
					// returns -1 and the substring starts at 0.
					if (fileNames[i] != null)
					{
						FileDataSource fds = new FileDataSource(fileNames[i]);
						filePart.setDataHandler(new DataHandler(fds));
						filePart.setFileName(fileNames[i].substring(fileNames[i].lastIndexOf(File.separator)+1));
						mp.addBodyPart(filePart);
					}
				}
			}


			/*
			 *  メッセージにマルチパートをセットします
			 */
			message.setContent(mp);

			message.saveChanges();

			Transport tr = session.getTransport("smtp");
			tr.connect(smtpServer, smtpID, smtpPass);
			try {
				tr.sendMessage(message, message.getAllRecipients());
			} finally {
				// Closing in finally releases the connection even if sending throws, and that
				// exception still reaches the catch below.
				tr.close();
			}
		}
		catch (MessagingException e)
		{
			// Authentication failures map to a fixed text, other errors to their message, and a
			// null message to Unknown Error.
			if (e instanceof AuthenticationFailedException)
				return "Authentication Failed";
			else if (e.getMessage() != null)
				return e.getMessage();
			else
				return "Unknown Error";
		}

		return null;
	}
}
