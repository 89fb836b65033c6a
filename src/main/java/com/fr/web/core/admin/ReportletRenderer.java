package com.fr.web.core.admin;

import com.fr.web.cache.WebletFactory;
import com.fr.web.core.WebUtils;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 把一个 weblet 输出成HTML页面: 模板名、显示方式和参数
 * (模板内容由报表引擎计算后输出, 这里只列出它们).
 */
public class ReportletRenderer {

	public static void render(HttpServletRequest req, HttpServletResponse res, WebletFactory.EmbeddedWeblet weblet) throws Exception {
		PrintWriter writer = WebUtils.createPrintWriter(res);
		writer.print("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + escape(weblet.path) + "</title></head><body>");
		writer.print("<h1>" + escape(weblet.path) + "</h1>");
		if (weblet.policy != null) {
			writer.print("<p>" + escape(weblet.policy.getClass().getSimpleName()) + "</p>");
		}
		writer.print("<table>");
		for (Iterator it = weblet.parameters.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			writer.print("<tr><td>" + escape(String.valueOf(e.getKey())) + "</td><td>" + escape(String.valueOf(e.getValue())) + "</td></tr>");
		}
		writer.print("</table></body></html>");
		writer.flush();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
