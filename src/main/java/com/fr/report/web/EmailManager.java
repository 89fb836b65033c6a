package com.fr.report.web;

import java.io.File;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * 发邮件的设置(SMTP主机、端口、发件人、用户与密码)及发送.
 */
public class EmailManager {

	private String mailHost = "localhost";
	private int mailPort = 25;
	private String fromEmailAddress = "report@localhost";
	private String user = null;
	private String password = null;

	public void setMailHost(String mailHost) {
		this.mailHost = mailHost;
	}

	public void setMailPort(int mailPort) {
		this.mailPort = mailPort;
	}

	public void setFromEmailAddress(String fromEmailAddress) {
		this.fromEmailAddress = fromEmailAddress;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 发送带附件的邮件, 多个地址以逗号分隔.
	 */
	public void send(String to, String cc, String bcc, String subject, String body, File[] files) throws MessagingException {
		Properties props = new Properties();
		props.put("mail.smtp.host", mailHost);
		props.put("mail.smtp.port", String.valueOf(mailPort));
		props.put("mail.smtp.auth", String.valueOf(user != null));
		Session session = Session.getInstance(props);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(fromEmailAddress));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		if (cc != null && cc.trim().length() > 0) {
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		}
		if (bcc != null && bcc.trim().length() > 0) {
			message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		}
		message.setSubject(subject, "UTF-8");
		Multipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body, "UTF-8");
		multipart.addBodyPart(text);
		for (int i = 0; files != null && i < files.length; i++) {
			MimeBodyPart attachment = new MimeBodyPart();
			try {
				attachment.attachFile(files[i]);
			} catch (java.io.IOException e) {
				throw new MessagingException(e.getMessage(), e);
			}
			multipart.addBodyPart(attachment);
		}
		message.setContent(multipart);
		Transport.send(message, user, password);
	}
}
