/*
 * Holds one report's web session state: its id, one parameter map used for both display and
 * execution, free-form attributes, and the result workbook once it is computed. It also holds the
 * image-to-URI map that Repository fills and locks on.
 */
package com.fr.web.core;

import com.fr.report.ResultReport;
import com.fr.report.ResultWorkBook;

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
	/**
	 * 会话里展示的结果工作簿, 还没算出时为 null.
	 */
	private ResultWorkBook resultWorkBook;

	public ReportSessionIDInfor(String sessionID, Map parameterMap) {
		this.sessionID = sessionID;
		// A null map becomes an empty HashMap, so the parameter getters never return null.
		this.parameterMap = parameterMap == null ? new HashMap() : parameterMap;
	}

	public String getSessionID() {
		return sessionID;
	}

	public Map getParameterMap() {
		return parameterMap;
	}

	public Map getParameterMap4Execute() {
		// Returns the same map as getParameterMap, so execution sees exactly the session's
		// parameters.
		return parameterMap;
	}

	public ResultWorkBook getResultWorkBook() {
		return resultWorkBook;
	}

	public void setResultWorkBook(ResultWorkBook resultWorkBook) {
		this.resultWorkBook = resultWorkBook;
	}

	/**
	 * 展示的结果工作簿的第 reportIndex 张表 (从0起); 没有工作簿或没有这一张时为 null.
	 */
	public ResultReport getReport2Show(int reportIndex) {
		if (resultWorkBook == null || reportIndex < 0 || reportIndex >= resultWorkBook.getReportCount()) {
			return null;
		}
		return resultWorkBook.getResultReport(reportIndex);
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
		// Locks on the map itself, which is the same lock Repository holds while reading and
		// writing it.
		synchronized (imagesAndChartMap) {
			imagesAndChartMap.clear();
		}
	}
}
