/*
 * Sends messages to the java.util.logging logger named com.fr, with error mapped to SEVERE.
 */
package com.fr.base;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 报表服务的日志, 写到 java.util.logging.
 */
public class FRLogger {

	private final Logger logger = Logger.getLogger("com.fr");

	public void info(String msg) {
		logger.info(msg);
	}

	public void error(String msg) {
		logger.severe(msg);
	}

	public void error(String msg, Throwable e) {
		logger.log(Level.SEVERE, msg, e);
	}

	/**
	 * Changes the level of that shared named logger, which affects every user of com.fr.
	 */
	public void setLogLevel(Level level) {
		logger.setLevel(level);
	}
}
