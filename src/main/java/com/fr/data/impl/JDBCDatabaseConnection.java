package com.fr.data.impl;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * 以驱动、URL、用户和密码给出的数据库连接.
 */
public class JDBCDatabaseConnection {

	private String driver;
	private String URL;
	private String user;
	private String password;

	public JDBCDatabaseConnection(String driver, String URL, String user, String password) {
		this.driver = driver;
		this.URL = URL;
		this.user = user;
		this.password = password;
	}

	public Connection createConnection() throws Exception {
		Class.forName(driver);
		return DriverManager.getConnection(URL, user, password);
	}

	public String getDriver() {
		return driver;
	}

	public String getURL() {
		return URL;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
