/*
 * Keeps the SMTP and contacts settings and sends mail with them. send builds a fresh JavaMail
 * session from the current fields on every call, so a changed setting takes effect on the next
 * send. Authentication is used only when a user name is set.
 */
package com.fr.report.web;

import com.fr.base.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * 发邮件的设置: SMTP 服务器 (主机, 或 主机:端口)、帐号、发件人, 以及通讯录所在的数据集和列.
 */
public class EmailManager {

	private String mailHost;
	private String user;
	private String password;
	private String fromEmailAddress;
	private String contactsTableDataName;
	private String contactsNameCol;
	private String contactsAddressCol;

	public String getMailHost() {
		return mailHost;
	}

	public void setMailHost(String mailHost) {
		this.mailHost = mailHost;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFromEmailAddress() {
		return fromEmailAddress;
	}

	public void setFromEmailAddress(String fromEmailAddress) {
		this.fromEmailAddress = fromEmailAddress;
	}

	public String getContactsTableDataName() {
		return contactsTableDataName;
	}

	public void setContactsTableDataName(String contactsTableDataName) {
		this.contactsTableDataName = contactsTableDataName;
	}

	public String getContactsNameCol() {
		return contactsNameCol;
	}

	public void setContactsNameCol(String contactsNameCol) {
		this.contactsNameCol = contactsNameCol;
	}

	public String getContactsAddressCol() {
		return contactsAddressCol;
	}

	public void setContactsAddressCol(String contactsAddressCol) {
		this.contactsAddressCol = contactsAddressCol;
	}

	/**
	 * 给一个地址发一封测试邮件.
	 */
	public void sendTestMail(String toAddress) throws MessagingException {
		send(toAddress, null, null, "Test Mail", "This is a test mail sent by the report server at " + new Date() + ".", new File[0]);
	}

	/**
	 * 发一封邮件, 地址以逗号分隔, 文件作为附件.
	 */
	public void send(String to, String cc, String bcc, String subject, String body, File[] files) throws MessagingException {
		if (StringUtils.isBlank(to)) {
			throw new MessagingException("No recipient address");
		}
		Properties props = new Properties();
		// The host may carry a port after its last colon: "mailhost:587" gives host "mailhost" and
		// port "587". Without a colon the library's default port applies, and a colon at position
		// 0 is not taken as a separator.
		String host = mailHost == null ? "" : mailHost.trim();
		int colon = host.lastIndexOf(':');
		props.setProperty("mail.smtp.host", colon > 0 ? host.substring(0, colon) : host);
		if (colon > 0) {
			props.setProperty("mail.smtp.port", host.substring(colon + 1));
		}
		// Auth is turned on exactly when a user is set, which matches the choice of Transport.send
		// below.
		props.setProperty("mail.smtp.auth", String.valueOf(StringUtils.isNotBlank(user)));
		Session session = Session.getInstance(props);
		MimeMessage msg = new MimeMessage(session);
		// The sender comes from fromEmailAddress as stored, not from the user name.
		msg.setFrom(new InternetAddress(fromEmailAddress));
		// Each of to, cc and bcc may hold several comma-separated addresses; a blank cc or bcc is
		// skipped.
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		if (StringUtils.isNotBlank(cc)) {
			msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		}
		if (StringUtils.isNotBlank(bcc)) {
			msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		}
		// Subject and body are encoded as UTF-8 so that non-ASCII text survives.
		msg.setSubject(subject, "UTF-8");
		msg.setSentDate(new Date());
		MimeMultipart content = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body == null ? "" : body, "UTF-8");
		content.addBodyPart(text);
		// A null file array means no attachments. Any file that cannot be attached aborts the
		// whole send with a MessagingException, before anything goes out.
		for (int i = 0; files != null && i < files.length; i++) {
			MimeBodyPart part = new MimeBodyPart();
			try {
				part.attachFile(files[i]);
			} catch (java.io.IOException e) {
				throw new MessagingException(e.getMessage(), e);
			}
			content.addBodyPart(part);
		}
		msg.setContent(content);
		// With a user, the stored password is passed along; otherwise the message is sent without
		// logging in.
		if (StringUtils.isNotBlank(user)) {
			Transport.send(msg, user, password);
		} else {
			Transport.send(msg);
		}
	}
}
