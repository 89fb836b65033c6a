package com.fr.base;

import java.util.Properties;

/**
 * 服务器的配置.
 */
public class ConfigManager implements EnvResource {

	private String serverCharset = "UTF-8";

	public String fileName() {
		return "config.properties";
	}

	public String getServerCharset() {
		return serverCharset;
	}

	public void setServerCharset(String serverCharset) {
		this.serverCharset = serverCharset;
	}

	public void readProperties(Properties properties) {
		serverCharset = properties.getProperty("serverCharset", serverCharset);
	}

	public void writeProperties(Properties properties) {
		properties.setProperty("serverCharset", serverCharset);
	}

	// 邮件的设置, 定时任务发邮件时用
	private com.fr.report.web.EmailManager emailManager;

	public com.fr.report.web.EmailManager getEmailManager() {
		return emailManager;
	}

	public void setEmailManager(com.fr.report.web.EmailManager emailManager) {
		this.emailManager = emailManager;
	}
}
