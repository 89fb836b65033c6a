package com.fr.web.cache;

import com.fr.web.core.ShowWorkBookPolicy;

import java.util.Collections;
import java.util.Map;

/**
 * 造出随程序一起的模板(类路径上的资源)的 weblet.
 */
public class WebletFactory {

	private WebletFactory() {
	}

	public static EmbeddedWeblet createEmbeddedReportlet(String path, ShowWorkBookPolicy policy) {
		return createEmbeddedReportlet(path, policy, Collections.EMPTY_MAP);
	}

	public static EmbeddedWeblet createEmbeddedReportlet(String path, ShowWorkBookPolicy policy, Map parameters) {
		return new EmbeddedWeblet(path, policy, parameters);
	}

	public static EmbeddedWeblet createEmbeddedFormlet(String path) {
		return new EmbeddedWeblet(path, null, Collections.EMPTY_MAP);
	}

	/**
	 * 模板资源的路径, 显示方式和参数.
	 */
	public static class EmbeddedWeblet {
		public final String path;
		public final ShowWorkBookPolicy policy;
		public final Map parameters;

		EmbeddedWeblet(String path, ShowWorkBookPolicy policy, Map parameters) {
			this.path = path;
			this.policy = policy;
			this.parameters = parameters;
		}
	}
}
