/*
 * Tests the server console operations. Mail settings are saved with a version read just before
 * each save, and a test mail is delivered to a GreenMail SMTP server. A save carrying a stale
 * version is refused, and saved connections are listed without their passwords. Every save sends
 * fr_platform_version, which version() reads from getconfiginfo.
 */
package com.fr.web.core.admin;

import static com.fr.web.TestServer.get;
import static com.fr.web.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fr.base.core.json.JSONObject;
import com.fr.schedule.output.EmailNotification;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.URLEncoder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class ServerConsoleHandlerTest {

	/**
	 * A dynamic port keeps the test SMTP server from clashing with anything already on the
	 * standard port.
	 */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	/**
	 * The version is fetched again before each save rather than cached, because a save sent with
	 * an outdated value is refused.
	 */
	private static long version() throws Exception {
		return new JSONObject(get("op=fr_server_getconfiginfo", 200)).getLong("fr_platform_version");
	}

	@Test
	void mailSettingsAreSavedAndTestMailIsDelivered() throws Exception {
		String mail = "serverName=127.0.0.1%3A" + smtp.getSmtp().getPort() + "&userName=&passWord=&fromAddress=report%40localhost";
		// The first save sets password "secret" and the second sends it empty, yet the stored
		// password must stay "secret", and the info response must not contain it.
		assertEquals("success", post("op=fr_server_emailattrset", "fr_platform_version=" + version() + "&" + mail.replace("passWord=", "passWord=secret")));
		assertEquals("success", post("op=fr_server_emailattrset", "fr_platform_version=" + version() + "&" + mail));
		JSONObject info = new JSONObject(get("op=fr_server_getmailinfo", 200));
		assertEquals("report@localhost", info.getString("fromAddress"));
		assertTrue(!info.has("passWord"), info.toString());
		assertEquals("secret", EmailNotification.getEmailManager().getPassword());

		// A test mail to a real address succeeds and reaches the SMTP server; an empty toAddress
		// gives "failure" instead.
		assertEquals("success", new JSONObject(post("op=fr_server_testmail", mail + "&toAddress=admin%40localhost")).getString("status"));
		assertEquals(1, smtp.getReceivedMessages().length);
		assertEquals("failure", new JSONObject(post("op=fr_server_testmail", mail + "&toAddress=")).getString("status"));
	}

	@Test
	void settingsWithAStaleVersionAreRefused() throws Exception {
		// Version 1 is assumed to be stale, and the refusal comes back as "-1".
		assertEquals("-1", post("op=fr_server_configattrset", "fr_platform_version=1"));
	}

	@Test
	void savedConnectionsAreListed() throws Exception {
		// changedConName lists the connection names, and each name is its own form field holding
		// that connection's JSON; only "a" carries a password.
		String form = "fr_platform_version=" + version() + "&changedConName=" + URLEncoder.encode("[\"a\",\"b\"]", "UTF-8")
				+ "&a=" + URLEncoder.encode("{\"url\":\"jdbc:h2:mem:a\",\"password\":\"secret\"}", "UTF-8") + "&b=" + URLEncoder.encode("{\"url\":\"jdbc:h2:mem:b\"}", "UTF-8");
		assertEquals("success", post("op=fr_server_connectionattrset", form));
		String cons = new JSONObject(get("op=fr_server_getconnectioninfo", 200)).getJSONArray("connection").toString();
		assertTrue(cons.contains("\"url\":\"jdbc:h2:mem:a\"") && cons.contains("\"url\":\"jdbc:h2:mem:b\""), cons);
		assertTrue(!cons.contains("secret"), cons);
		assertTrue(get("op=fr_server_visitstatehtml", 200).contains("visitstate.cpt"));
	}
}
