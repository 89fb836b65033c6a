package com.fr.web.core.admin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web请求处理的基类, 每个处理单例接受一组op.
 */
public abstract class BaseWebHandler {

	/**
	 * 输出表单页面.
	 */
	protected static final ReportletRenderer formletRender = new ReportletRenderer();

	/**
	 * 能否接受指定的op。
	 */
	public abstract boolean accept(String op);

	/**
	 * 处理Web请求结果。
	 */
	public abstract void handle(HttpServletRequest req, HttpServletResponse res, String op) throws Exception;
}
