package com.fr.web.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 一张报表在Web端的会话信息: 会话号、参数和属性.
 */
public class ReportSessionIDInfor extends SessionIDInfor {

	private final String sessionID;
	private final Map parameterMap;
	private final Map attributes = new HashMap();
	/**
	 * 最近一次写出页面时用到的图片与图表 (图片到它在页面里的地址), 每次重写页面前清空.
	 */
	private final Map imagesAndChartMap = new HashMap();

	public ReportSessionIDInfor(String sessionID, Map parameterMap) {
		this.sessionID = sessionID;
		this.parameterMap = parameterMap == null ? new HashMap() : parameterMap;
	}

	public String getSessionID() {
		return sessionID;
	}

	public Map getParameterMap() {
		return parameterMap;
	}

	public Map getParameterMap4Execute() {
		return parameterMap;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Map getImagesAndChartMap() {
		return imagesAndChartMap;
	}

	public void clearImagesAndChartMap() {
		synchronized (imagesAndChartMap) {
			imagesAndChartMap.clear();
		}
	}
}
