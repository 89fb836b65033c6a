/*
 * Round-trips server settings through an Env backed by a fresh temporary directory. A
 * ConfigManager with a mail host, licence-lock flag and log level, and a DatasourceManager with
 * one JDBC connection, are written, then read into new empty instances whose values must match.
 */
package com.fr.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fr.data.DatasourceManager;
import com.fr.data.impl.JDBCDatabaseConnection;

import java.nio.file.Files;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

class ServerSettingsTest {

	@Test
	void settingsWrittenToTheEnvironmentAreReadBack() throws Exception {
		Env env = new Env(Files.createTempDirectory("env").toFile());
		ConfigManager cm = new ConfigManager();
		cm.getEmailManager().setMailHost("127.0.0.1:2525");
		cm.setLicUseLock(true);
		cm.setServerLogLevel(Level.WARNING);
		DatasourceManager dm = new DatasourceManager();
		JDBCDatabaseConnection c = new JDBCDatabaseConnection();
		c.setURL("jdbc:h2:mem:a");
		dm.putConnection("a", c);
		env.writeResource(cm);
		env.writeResource(dm);

		// These instances start empty and are filled only from what Env stored, so each asserted
		// value shows it survived the write and the read.
		ConfigManager cm2 = new ConfigManager();
		DatasourceManager dm2 = new DatasourceManager();
		env.readResource(cm2);
		env.readResource(dm2);
		assertEquals("127.0.0.1:2525", cm2.getEmailManager().getMailHost());
		assertTrue(cm2.isLicUseLock());
		assertEquals(Level.WARNING, cm2.getServerLogLevel());
		assertEquals("jdbc:h2:mem:a", ((JDBCDatabaseConnection) dm2.getConnection("a")).getURL());
	}
}
