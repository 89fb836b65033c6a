/*
 * Holds one page cache shared by the whole JVM as a static map; the private constructor leaves
 * only the static clear method.
 */
package com.fr.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 打印与分页时已生成的报表页的缓存, 打印前后清空.
 */
public class SingleReportCache {

	private static final Map REPORT_PAGE_CACHE = new ConcurrentHashMap();

	private SingleReportCache() {
	}

	public static void clearReportPageCache() {
		REPORT_PAGE_CACHE.clear();
	}
}
