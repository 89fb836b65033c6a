/*
 * Servlet helpers for looking up a named value, opening a UTF-8 HTML writer and building the
 * servlet path.
 */
package com.fr.web.core;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Web请求的常用方法.
 */
public class WebUtils {

	private WebUtils() {
	}

	/**
	 * 取请求的参数, 没有时依次取请求和会话的属性.
	 */
	public static String getHTTPRequestParameter(HttpServletRequest req, String name) {
		// Lookup order is request parameter, then request attribute, then session attribute;
		// attribute values are returned through toString.
		String value = req.getParameter(name);
		if (value == null && req.getAttribute(name) != null) {
			value = req.getAttribute(name).toString();
		}
		// getSession(false) reads an existing session without creating one.
		HttpSession session = req.getSession(false);
		if (value == null && session != null && session.getAttribute(name) != null) {
			value = session.getAttribute(name).toString();
		}
		return value;
	}

	/**
	 * 以UTF-8的HTML输出.
	 */
	public static PrintWriter createPrintWriter(HttpServletResponse res) throws IOException {
		// The encoding must be set before getWriter for the writer to use it, and a content type
		// that is already set, such as text/xml, is kept.
		res.setCharacterEncoding("UTF-8");
		if (res.getContentType() == null) {
			res.setContentType("text/html;charset=UTF-8");
		}
		return res.getWriter();
	}

	/**
	 * 当前请求所到的Servlet的路径, 如 /ReportServer.
	 */
	public static String createServletURL(HttpServletRequest req) {
		return req.getContextPath() + req.getServletPath();
	}
}
