/*
 * Keeps the cluster switch and this node's service, stored in cluster.properties through the
 * EnvResource read and write calls.
 */
package com.fr.base;

import com.fr.web.cluster.ClusterService;

import java.util.Properties;

/**
 * 集群的配置: 是否集群, 本机的服务名.
 */
public class ClusterConfigManager implements EnvResource {

	private boolean useCluster = false;
	private ClusterService selfService;

	public String fileName() {
		return "cluster.properties";
	}

	public boolean isUseCluster() {
		return useCluster;
	}

	public ClusterService getSelfService() {
		return selfService;
	}

	public void readProperties(Properties properties) {
		// A missing value, or any value other than "true" (case ignored), gives false.
		useCluster = Boolean.valueOf(properties.getProperty("useCluster")).booleanValue();
		String name = properties.getProperty("selfServiceName");
		selfService = name == null ? null : new ClusterService(name);
	}

	public void writeProperties(Properties properties) {
		properties.setProperty("useCluster", String.valueOf(useCluster));
		// With no service, the name key is left out, so reading the file back gives a null service
		// again.
		if (selfService != null && selfService.getServiceName() != null) {
			properties.setProperty("selfServiceName", selfService.getServiceName());
		}
	}
}
