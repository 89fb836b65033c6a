/*
 * Holds a driver class name, URL, user and password, and opens connections through
 * MemoryConnection, which loads the named driver and records each connection.
 */
package com.fr.data.impl;

import com.fr.data.pool.MemoryConnection;

/**
 * 由 JDBC 驱动、URL、用户和密码建立的数据连接.
 */
public class JDBCDatabaseConnection extends Connection {

	private String driver;
	private String url;
	private String user;
	private String password;

	/**
	 * Leaves all four fields null until the setters fill them.
	 */
	public JDBCDatabaseConnection() {
	}

	public JDBCDatabaseConnection(String driver, String url, String user, String password) {
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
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

	public java.sql.Connection createConnection() throws Exception {
		// The caller closes the returned connection; MemoryConnection drops closed connections
		// from its count the next time it lists them.
		return MemoryConnection.create(this);
	}
}
