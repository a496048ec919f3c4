/*
 * Builds and sends one plain-text email with optional file attachments over SMTP, and returns
 * error text instead of throwing. sendMail sets up a session with SMTP authentication through
 * MailAuthenticator. It assembles a multipart MIME message with the body first and each attachment
 * after it, then connects explicitly and sends.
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

public class MailSender {
    
    Locale locale;
    /**
     * When true, JavaMail debug output is enabled for the session.
     */
    boolean debug = false;

    public MailSender(Locale locale) {
        this.locale = locale;
    }
    
    /**
     * Returns null on success, otherwise a message describing the failure. sa holds attachment
     * paths: null entries are skipped, but sa itself must not be null.
     */
    public String sendMail(String from, String to, String subj, String body, String[] sa, String smtp, String user, String password) {
        Properties props = new Properties();
        props.put( "mail.smtp.host", smtp);
        props.put( "mail.smtp.auth", "TRUE" );
        if (debug) props.put("mail.debug", "TRUE");
        Session session = Session.getInstance( props, new MailAuthenticator(this,user,password) );
        session.setDebug(debug);
        try {
            // This is a JVM-wide system property, so it affects every later JavaMail use in the
            // process, not just this message.
            System.setProperty("mail.mime.charset", "UTF-8");
            Message message = new MimeMessage( session );
            message.setFrom( new InternetAddress(from) );
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(to) );
            message.setSubject(subj);
            message.setSentDate(new Date());
            BodyPart text = new MimeBodyPart();
            text.setText(body);
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(text);
            for (int i = 0; i < sa.length; i++) {
                BodyPart attachment = new MimeBodyPart();
                if (sa[i]!=null) {
                    FileDataSource fds = new FileDataSource(sa[i]);
                    DataHandler handler = new DataHandler(fds);
                    attachment.setDataHandler(handler);
                    // With '/' as separator, 'out/report.pdf' is named 'report.pdf'. A path
                    // without a separator keeps its full text, since lastIndexOf gives -1 and
                    // substring(0) follows.
                    attachment.setFileName(sa[i].substring(sa[i].lastIndexOf(File.separator)+1));
                    multipart.addBodyPart(attachment);
                }
            }
            message.setContent(multipart);
            message.saveChanges();
            Transport transport=session.getTransport("smtp");
            transport.connect(smtp,user,password);
            try {
                transport.sendMessage(message,message.getAllRecipients());
            } finally {
                transport.close();
            }
        } catch (MessagingException ex) {
            if (ex instanceof AuthenticationFailedException) {
                return "Authentication Failed";
            } else {
                return (ex.getMessage()!=null) ? ex.getMessage():"Unknown Error";
            }
        }
        return null;
    }

}
