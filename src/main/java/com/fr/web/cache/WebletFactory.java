/*
 * Builds descriptors for templates shipped on the class path and turns a path into a Reportlet. A
 * path naming a file under the environment's reportlets folder becomes a reportlet that reads that
 * file again on each createReport. Otherwise the path is tried as a class name, and the class is
 * instantiated only if it implements Reportlet.
 */
package com.fr.web.cache;

import com.fr.base.FRContext;
import com.fr.base.core.FRCoreContext;
import com.fr.report.TemplateWorkBook;
import com.fr.web.Reportlet;
import com.fr.web.ReportletException;
import com.fr.web.ReportletRequest;
import com.fr.web.core.ShowWorkBookPolicy;

import java.io.File;

import java.util.Collections;
import java.util.Map;

/**
 * 造出随程序一起的模板(类路径上的资源)的 weblet.
 */
public class WebletFactory {

	private WebletFactory() {
	}

	public static EmbeddedWeblet createEmbeddedReportlet(String path, ShowWorkBookPolicy policy) {
		// Uses the shared immutable empty map, so nothing can be put into this descriptor's
		// parameters.
		return createEmbeddedReportlet(path, policy, Collections.EMPTY_MAP);
	}

	public static EmbeddedWeblet createEmbeddedReportlet(String path, ShowWorkBookPolicy policy, Map parameters) {
		return new EmbeddedWeblet(path, policy, parameters);
	}

	public static EmbeddedWeblet createEmbeddedFormlet(String path) {
		// Formlets carry no display policy (null) and no parameters.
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

	/**
	 * 由路径造 reportlet: 环境 reportlets 下有这个模板文件时读这个文件, 否则把路径当作实现 Reportlet 的类名;
	 * 都不是时为 null.
	 */
	public static Reportlet initReportletFromPath(String path) throws Exception {
		if (path == null) {
			return null;
		}
		if (new File(FRContext.getCurrentEnv().getReportletsFolder(), path).isFile()) {
			return new TemplateReportlet(path);
		}
		Class clazz;
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			// Loads the class without running its static initializers. It uses the thread's
			// context loader or, when that is null, this class's loader.
			clazz = Class.forName(path, false, loader != null ? loader : WebletFactory.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			return null;
		}
		// 先看是不是 Reportlet 再初始化这个类
		return Reportlet.class.isAssignableFrom(clazz) ? (Reportlet) FRCoreContext.classForName(path).getDeclaredConstructor().newInstance() : null;
	}

	/**
	 * 环境里的模板文件: 每次都重新读一份.
	 */
	private static class TemplateReportlet implements Reportlet {
		private final String path;

		TemplateReportlet(String path) {
			this.path = path;
		}

		public TemplateWorkBook createReport(ReportletRequest req) throws ReportletException {
			try {
				// The template is read again on every call, and any failure is rethrown with the
				// path in the message and the original exception as its cause.
				return FRContext.getCurrentEnv().readTemplateWorkBook(path);
			} catch (Exception e) {
				throw new ReportletException("Cannot read the template " + path + ": " + e.getMessage(), e);
			}
		}
	}
}
