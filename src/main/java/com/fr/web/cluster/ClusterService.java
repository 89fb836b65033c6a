/*
 * Holds the fixed name of one service in a cluster.
 */
package com.fr.web.cluster;

/**
 * 集群中的一台服务.
 */
public class ClusterService {

	private final String serviceName;

	public ClusterService(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}
}
