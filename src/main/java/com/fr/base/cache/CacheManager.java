/*
 * Holds the data cache configuration and the template reload switch, read from and written to
 * cache.properties. dbConfig is final, so reading updates the same object in place rather than
 * replacing it.
 */
package com.fr.base.cache;

import com.fr.base.EnvResource;
import com.fr.base.cache.config.CacheConfiguration;

import java.util.Properties;

/**
 * 缓存的设置: 数据的缓存, 以及是否每次都重新读模板.
 */
public class CacheManager implements EnvResource {

	private final CacheConfiguration dbConfig = new CacheConfiguration();
	private boolean alwaysReloadTpl = false;

	public String fileName() {
		return "cache.properties";
	}

	public CacheConfiguration getDbConfig() {
		return dbConfig;
	}

	public boolean isAlwaysReloadTpl() {
		return alwaysReloadTpl;
	}

	public void setAlwaysReloadTpl(boolean alwaysReloadTpl) {
		this.alwaysReloadTpl = alwaysReloadTpl;
	}

	public void readProperties(Properties p) {
		// Each missing key falls back to the current value. A present but non-numeric value makes
		// parseInt or parseLong throw, and the keys after it are then not read.
		dbConfig.setMaxElementsInMemory(Integer.parseInt(p.getProperty("maxElementsInMemory", String.valueOf(dbConfig.getMaxElementsInMemory()))));
		// The policy is stored by its enum name and handed back to the setter as a string.
		dbConfig.setMemoryStoreEvictionPolicy(p.getProperty("memoryStoreEvictionPolicy", dbConfig.getMemoryStoreEvictionPolicy().name()));
		dbConfig.setTimeToIdleSeconds(Long.parseLong(p.getProperty("timeToIdleSeconds", String.valueOf(dbConfig.getTimeToIdleSeconds()))));
		dbConfig.setTimeToLiveSeconds(Long.parseLong(p.getProperty("timeToLiveSeconds", String.valueOf(dbConfig.getTimeToLiveSeconds()))));
		// Any present value other than "true" (case ignored) reads as false.
		alwaysReloadTpl = Boolean.valueOf(p.getProperty("alwaysReloadTpl", String.valueOf(alwaysReloadTpl))).booleanValue();
	}

	public void writeProperties(Properties p) {
		p.setProperty("maxElementsInMemory", String.valueOf(dbConfig.getMaxElementsInMemory()));
		p.setProperty("memoryStoreEvictionPolicy", dbConfig.getMemoryStoreEvictionPolicy().name());
		p.setProperty("timeToIdleSeconds", String.valueOf(dbConfig.getTimeToIdleSeconds()));
		p.setProperty("timeToLiveSeconds", String.valueOf(dbConfig.getTimeToLiveSeconds()));
		p.setProperty("alwaysReloadTpl", String.valueOf(alwaysReloadTpl));
	}
}
