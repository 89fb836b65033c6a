/*
 * Sends a test mail through EmailManager to a GreenMail SMTP server on a free port. The message
 * must reach the given recipient, while an empty recipient throws MessagingException and delivers
 * nothing.
 */
package com.fr.report.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.mail.MessagingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class EmailManagerTest {

	/**
	 * dynamicPort lets the server bind any free port, which the test reads back when it sets the
	 * mail host.
	 */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@Test
	void testMailIsDeliveredToTheConfiguredServer() throws Exception {
		EmailManager em = new EmailManager();
		em.setMailHost("127.0.0.1:" + smtp.getSmtp().getPort());
		em.setFromEmailAddress("report@localhost");
		em.sendTestMail("admin@localhost");
		assertEquals(1, smtp.getReceivedMessages().length);
		assertEquals("admin@localhost", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());

		// The message count stays at 1, so the failed send delivered nothing.
		assertThrows(MessagingException.class, () -> em.sendTestMail(""));
		assertEquals(1, smtp.getReceivedMessages().length);
	}
}
