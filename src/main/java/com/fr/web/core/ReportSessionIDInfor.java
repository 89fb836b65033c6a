package com.fr.web.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 一张报表在Web端的会话信息: 会话号、参数和属性.
 */
public class ReportSessionIDInfor {

	private final String sessionID;
	private final Map parameterMap;
	private final Map attributes = new HashMap();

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

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
