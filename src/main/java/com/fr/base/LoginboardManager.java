/*
 * Keeps login board settings as raw properties, copied to and from loginboard.properties.
 */
package com.fr.base;

import java.util.Properties;

/**
 * 登录面板的设置, 重置后回到内置的登录面板.
 */
public class LoginboardManager implements EnvResource {

	private final Properties board = new Properties();

	public String fileName() {
		return "loginboard.properties";
	}

	public void resetLoginboard() {
		board.clear();
	}

	public void readProperties(Properties properties) {
		// Clearing first drops any keys that are absent from the file being read.
		board.clear();
		board.putAll(properties);
	}

	public void writeProperties(Properties properties) {
		properties.putAll(board);
	}
}
