package com.fr.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportServletTest {

	private static Server server;

	@BeforeAll
	static void start() throws Exception {
		server = ReportServer.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static String url(String query) {
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + ReportServer.SERVLET_PATH + "?" + query;
	}

	static String get(String query, int status) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url(query)).openConnection();
		assertEquals(status, con.getResponseCode());
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), "UTF-8");
	}

	@Test
	void dispatchesOpToHandler() throws Exception {
		assertEquals("", get("op=pdf_getpdfinstallpath", 200));
		assertEquals("error_1", get("op=fr_checkpdfprint&sessionID=nope", 200));
		get("op=no_such_op", 404);
	}
}
