/*
 * Static registry of the logger, the current environment and the settings objects, each created
 * once when the class loads. Switching environment does not replace these objects; it reads each
 * one's stored properties into it, so references held elsewhere stay valid. getCurrentEnv opens a
 * default environment on first use.
 */
package com.fr.base;

import com.fr.base.cache.CacheManager;
import com.fr.data.DatasourceManager;
import com.fr.privilege.manager.PrivilegeManager;
import com.fr.report.web.WidgetManager;
import com.fr.schedule.ScheduleContext;

import java.io.File;

/**
 * 报表服务的上下文: 当前环境、日志和各种设置.
 */
public class FRContext {

	private static FRLogger logger = new FRLogger();
	private static Env currentEnv;
	private static PrivilegeManager privilegeManager = new PrivilegeManager();
	private static ConfigManager configManager = new ConfigManager();
	private static ClusterConfigManager clusterConfigManager = new ClusterConfigManager();
	private static WidgetManager widgetManager = new WidgetManager();
	private static CacheManager cacheManager = new CacheManager();
	private static DatasourceManager datasourceManager = new DatasourceManager();
	private static LoginboardManager loginboardManager = new LoginboardManager();

	private FRContext() {
	}

	/**
	 * 切换到给定目录的环境, 并读回其中保存的设置.
	 */
	public static void setCurrentEnv(Env env) throws Exception {
		currentEnv = env;
		// These managers are read, in this order, from their own files in the new environment;
		// widgetManager is not in the list.
		EnvResource[] resources = new EnvResource[] {privilegeManager, configManager, clusterConfigManager, ScheduleContext.getEntryManager(),
				cacheManager, datasourceManager, loginboardManager};
		for (int i = 0; i < resources.length; i++) {
			env.readResource(resources[i]);
		}
	}

	public static Env getCurrentEnv() {
		if (currentEnv == null) {
			try {
				// The directory comes from the env.path system property, or "env" relative to the
				// working directory when the property is unset.
				setCurrentEnv(new Env(new File(System.getProperty("env.path", "env"))));
			} catch (Exception e) {
				// A failure is only logged; currentEnv was set before reading began, so the new
				// Env is still returned even if some settings did not load.
				logger.error(e.getMessage(), e);
			}
		}
		return currentEnv;
	}

	public static FRLogger getLogger() {
		return logger;
	}

	public static PrivilegeManager getPrivilegeManager() {
		return privilegeManager;
	}

	public static ConfigManager getConfigManager() {
		return configManager;
	}

	public static ClusterConfigManager getClusterConfigManager() {
		return clusterConfigManager;
	}

	public static WidgetManager getWidgetManager() {
		return widgetManager;
	}

	public static CacheManager getCacheManager() {
		return cacheManager;
	}

	public static DatasourceManager getDatasourceManager() {
		return datasourceManager;
	}

	public static LoginboardManager getLoginboardManager() {
		return loginboardManager;
	}
}
