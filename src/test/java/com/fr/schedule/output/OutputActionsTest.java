/*
 * Runs report output actions against local servers. EmailNotification mails the report files
 * through a Wiser SMTP server, FTPTransmission uploads them to an Apache FtpServer user's
 * directory, and ClassOutputFileAction with an unloadable class selects nothing. Each test builds
 * the same files in a JUnit temporary directory.
 */
package com.fr.schedule.output;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fr.base.FRContext;
import com.fr.report.web.EmailManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.wiser.Wiser;

class OutputActionsTest {

	@TempDir
	Path dir;

	private File[] files() throws Exception {
		File pdf = Files.write(dir.resolve("sales.pdf"), new byte[] {1, 2, 3}).toFile();
		File xls = Files.write(dir.resolve("sales.xls"), new byte[] {4, 5}).toFile();
		File cpr = Files.write(dir.resolve("sales.cpr"), new byte[] {6}).toFile();
		// Returns cpr, xls and pdf files with known bytes plus info.xml, which is never written,
		// so getFilesToDealWith has to pick files out of a mixed array.
		return new File[] {cpr, xls, pdf, dir.resolve("info.xml").toFile()};
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system assign a free port, which is read and then released for the
		// server under test to bind.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Test
	void emailCarriesTheReportFilesToTheSmtpServer() throws Exception {
		int port = freePort();
		Wiser wiser = Wiser.port(port);
		wiser.start();
		try {
			EmailManager em = new EmailManager();
			em.setMailHost("localhost:" + port);
			em.setFromEmailAddress("report@localhost");
			// The SMTP host reaches the notification only through FRContext's config manager, so
			// the notification must find the mail settings there.
			FRContext.getConfigManager().setEmailManager(em);
			// The fourth constructor argument appears as the Subject header of the sent message.
			EmailNotification email = new EmailNotification("boss@localhost", "", "", "Sales", "attached");
			email.doFileAction(email.getFilesToDealWith(files()));

			assertEquals(1, wiser.getMessages().size());
			String data = new String(wiser.getMessages().get(0).getData(), "UTF-8");
			assertTrue(data.contains("Subject: Sales"), data);
			assertTrue(data.contains("sales.cpr") && data.contains("sales.pdf") && data.contains("sales.xls"), data);
			// info.xml is not among the attachments because getFilesToDealWith left it out.
			assertTrue(!data.contains("info.xml"), data);
		} finally {
			wiser.stop();
		}
	}

	@Test
	void ftpUploadsTheReportFilesToTheSavePath() throws Exception {
		int port = freePort();
		// The user's home is the ftp directory, and reports is created inside it beforehand; the
		// save path names it relative to that home.
		File home = Files.createDirectories(dir.resolve("ftp/reports")).toFile().getParentFile();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("u");
		user.setPassword("p");
		user.setHomeDirectory(home.getAbsolutePath());
		// WritePermission is the only authority granted, and the upload needs it to store files.
		user.setAuthorities(List.<Authority>of(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		FtpServer server = factory.createServer();
		server.start();
		try {
			FTPTransmission ftp = new FTPTransmission();
			ftp.setServerAddress("localhost");
			ftp.setPort(port);
			ftp.setSavePath("reports");
			ftp.setUsername("u");
			ftp.setPassword("p");
			ftp.doFileAction(ftp.getFilesToDealWith(files()));

			// Each file must arrive under home/reports with its name and exact bytes.
			assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(home, "reports/sales.pdf").toPath()));
			assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(new File(home, "reports/sales.xls").toPath()));
			assertArrayEquals(new byte[] {6}, Files.readAllBytes(new File(home, "reports/sales.cpr").toPath()));
		} finally {
			server.stop();
		}
	}

	@Test
	void classActionOfAMissingClassDoesNothing() throws Exception {
		ClassOutputFileAction action = new ClassOutputFileAction();
		action.setClassName("com.example.Missing");
		// A class name that cannot be loaded yields no files, and doFileAction on the full array
		// must return without throwing.
		assertEquals(0, action.getFilesToDealWith(files()).length);
		action.doFileAction(files());
	}
}
