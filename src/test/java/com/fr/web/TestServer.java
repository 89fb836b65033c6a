/*
 * Starts the report server once on demand and offers GET, form POST and multipart upload calls to
 * it. url lazily starts the server on port 0 and builds each address from the connector's bound
 * port. Every call goes through read, which asserts the expected status and returns the body
 * bytes.
 */
package com.fr.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The started report server, shared by the tests, and plain HTTP calls to it.
 */
public class TestServer {

	/**
	 * Null until the first call to url; after that it is shared by every test in the JVM and never
	 * stopped.
	 */
	private static Server server;

	/**
	 * Synchronized so that concurrent first calls start only one server. Port 0 takes any free
	 * port, so the real port is read from the first connector on each call.
	 */
	static synchronized String url(String query) throws Exception {
		if (server == null) {
			server = ReportServer.start(0);
		}
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + ReportServer.SERVLET_PATH + "?" + query;
	}

	public static byte[] getBytes(String query, int status) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url(query)).openConnection();
		return read(con, status);
	}

	public static String get(String query, int status) throws Exception {
		// The body is decoded as UTF-8 whatever charset the response declares.
		return new String(getBytes(query, status), "UTF-8");
	}

	public static String post(String query, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url(query)).openConnection();
		// setDoOutput makes the connection send a body, which turns the request into a POST.
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		con.getOutputStream().write(form.getBytes("UTF-8"));
		return new String(read(con, 200), "UTF-8");
	}

	/**
	 * multipart/form-data upload of one file.
	 */
	public static String upload(String query, String fileName, byte[] content) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url(query)).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=BOUNDARY");
		OutputStream out = con.getOutputStream();
		// The part headers end with a blank line (CRLF CRLF) before the content, and the closing
		// delimiter adds "--" after the boundary, as multipart/form-data requires.
		out.write(("--BOUNDARY\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		out.write(content);
		out.write("\r\n--BOUNDARY--\r\n".getBytes("UTF-8"));
		return new String(read(con, 200), "UTF-8");
	}

	private static byte[] read(HttpURLConnection con, int status) throws Exception {
		// getResponseCode sends the request if it has not been sent yet, so the status is checked
		// before any body is read.
		assertEquals(status, con.getResponseCode());
		// For status 400 and above the body is on the error stream, because getInputStream would
		// throw. A null error stream gives an empty array.
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(out);
		}
		return out.toByteArray();
	}
}
