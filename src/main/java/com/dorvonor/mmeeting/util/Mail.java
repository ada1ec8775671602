/*
 * Collects a login, a sender, recipients, a subject and a body through setters, then send builds
 * and delivers one message. setFrom, setTo, setSubject and setBody must all be called before send.
 * The login pair is read only when the mail session asks for authentication.
 */
package com.dorvonor.mmeeting.util;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A plain-text mail sent over SMTP with the sender's login. The SMTP host and port are the
 * standard mail.smtp.host and mail.smtp.port settings.
 */
public class Mail {
	private String mUser;
	private String mPassword;
	private String[] mTo;
	private String mFrom;
	private String mSubject;
	private String mBody;

	public Mail(String user, String password) {
		mUser = user;
		mPassword = password;
	}

	public void setTo(String[] to) {
		mTo = to;
	}

	public void setFrom(String from) {
		mFrom = from;
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	public void setBody(String body) {
		mBody = body;
	}

	public boolean send() throws Exception {
		// The system properties are the defaults behind a new Properties object, so the put below
		// does not change the system-wide values.
		Properties props = new Properties(System.getProperties());
		props.put("mail.smtp.auth", "true");
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(mUser, mPassword);
			}
		});
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(mFrom));
		// mTo must be set; each address is parsed here, and a malformed one throws before anything
		// is sent.
		InternetAddress[] to = new InternetAddress[mTo.length];
		for (int i = 0; i < mTo.length; i++) {
			to[i] = new InternetAddress(mTo[i]);
		}
		message.setRecipients(Message.RecipientType.TO, to);
		// The subject and body are given as UTF-8, so non-ASCII text is encoded rather than
		// mangled.
		message.setSubject(mSubject, "UTF-8");
		message.setSentDate(new Date());
		message.setText(mBody, "UTF-8");
		Transport.send(message);
		// Only true is ever returned; every failure reaches the caller as an exception.
		return true;
	}
}
