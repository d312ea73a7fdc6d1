/*
 * Builds and sends one plain-text SMTP mail. The constructor puts host, port and login settings
 * into the session properties, the setters collect recipients, subject, body and priority, and
 * Send turns them into a MimeMessage for Transport. Session and message are made anew on each
 * Send, so settings changed between calls apply to the next mail.
 */
package tenx.common.utils.email;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A plain-text mail sent over SMTP, logging in as the sender.
 */
public class EmailUtilities {

	private final Properties _props = new Properties();
	private final String _from;
	private final String _password;
	/**
	 * Empty by default, so Send adds no To or Cc recipients until a setter replaces the array.
	 */
	private String[] _to = new String[0];
	private String[] _cc = new String[0];
	private String _subject;
	private String _message;
	private boolean _priorityHigh;

	public EmailUtilities(String host, int port, String from, String password) {
		_props.put("mail.smtp.host", host);
		_props.put("mail.smtp.port", String.valueOf(port));
		_props.put("mail.smtp.auth", "true");
		_from = from;
		_password = password;
	}

	public void setPriorityHigh() {
		_priorityHigh = true;
	}

	public void setTo(String[] to) {
		_to = to;
	}

	public void setCc(String[] cc) {
		_cc = cc;
	}

	public void setSubject(String subject) {
		_subject = subject;
	}

	public void setMessage(String message) {
		_message = message;
	}

	public void enableTLS() {
		_props.put("mail.smtp.starttls.enable", "true");
	}

	public void Send() throws MessagingException {
		// The authenticator answers the server's login with the sender address and password; it is
		// asked because mail.smtp.auth is set to true in the constructor.
		Session session = Session.getInstance(_props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(_from, _password);
			}
		});
		MimeMessage mail = new MimeMessage(session);
		mail.setFrom(new InternetAddress(_from));
		for (String to : _to) {
			mail.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
		}
		for (String cc : _cc) {
			mail.addRecipient(Message.RecipientType.CC, new InternetAddress(cc));
		}
		mail.setSubject(_subject);
		mail.setText(_message);
		if (_priorityHigh) {
			// X-Priority 1 marks the mail as highest priority for clients that read this header.
			mail.setHeader("X-Priority", "1");
		}
		Transport.send(mail);
	}
}
