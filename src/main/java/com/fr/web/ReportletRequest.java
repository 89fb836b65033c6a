package com.fr.web;

/**
 * 造模板时的请求: 按名字给出参数的值.
 */
public interface ReportletRequest {

	/**
	 * 没有这个参数时为 null.
	 */
	Object getParameter(String paramName);
}
