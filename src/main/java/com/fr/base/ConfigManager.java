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
}
