/*
 * Renders a report template as an HTML page. A template comes from the classpath for an embedded
 * weblet, or from an environment path or Reportlet class name. Either way it is merged with the
 * request parameters and handed to one private render. That render checks the data-set references,
 * executes the workbook and registers the result as a session through ReportSessionUtils. It then
 * writes one positioned div per page through HTMLConverter and puts the session ID on the body.
 * Failures are answered through the configured error handler rather than thrown. A weblet whose
 * resource is absent gets a plain summary page.
 */
package com.fr.web.core.admin;

import com.fr.base.Env;
import com.fr.base.core.html.Tag;
import com.fr.report.PageSet;
import com.fr.report.ReportPage;
import com.fr.report.ResultWorkBook;
import com.fr.report.TemplateCellElement;
import com.fr.report.TemplateWorkBook;
import com.fr.report.cellElement.core.DSColumn;
import com.fr.web.Repository;
import com.fr.web.Reportlet;
import com.fr.web.ReportletException;
import com.fr.web.ReportletRequest;
import com.fr.web.cache.WebletFactory;
import com.fr.web.core.ErrorHandlerHelper;
import com.fr.web.core.HTMLConverter;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.ShowWorkBookPolicy;
import com.fr.web.core.WebUtils;
import com.fr.web.core.chwriter.CellHtmlWriter;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 把一个 weblet 输出成HTML页面. 模板 (环境 reportlets 下的, 或随程序在类路径上的) 由报表引擎按参数计算,
 * 每页由 HTMLConverter 写成一块; 类路径上没有的模板只列出模板名、显示方式和参数.
 */
public class ReportletRenderer {

	public static void render(HttpServletRequest req, HttpServletResponse res, WebletFactory.EmbeddedWeblet weblet) throws Exception {
		// Class.getResourceAsStream resolves a path without a leading slash relative to this
		// class's package; a null stream selects the summary page below.
		InputStream in = ReportletRenderer.class.getResourceAsStream(weblet.path);
		if (in != null) {
			TemplateWorkBook book = Env.readTemplateWorkBook(in);
			Map parameters = requestParameters(req);
			// The weblet's fixed parameters are put after the request's, so they win on a clash:
			// request a=1 and weblet a=2 gives a=2.
			parameters.putAll(weblet.parameters);
			render(req, res, book, weblet.path, weblet.policy, parameters);
			return;
		}
		PrintWriter writer = WebUtils.createPrintWriter(res);
		// The path, policy name and parameters are arbitrary text, so each one goes through escape
		// before it reaches the page.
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

	/**
	 * 环境里的模板 path (或实现 Reportlet 的类名) 按请求的参数算出, 登记成会话, 各页写成HTML.
	 * 表单方式 (Policy4Form) 的格子带着它们的控件. 没有这个模板、造不出模板或模板用到没有的数据集时
	 * 回答出错页.
	 */
	public static void render(HttpServletRequest req, HttpServletResponse res, String path, ShowWorkBookPolicy policy) throws Exception {
		// A null here means the path gave no template or Reportlet; only the error page is
		// written.
		Reportlet reportlet = WebletFactory.initReportletFromPath(path);
		if (reportlet == null) {
			ErrorHandlerHelper.getErrorHandler().error(req, res, "The reportlet " + path + " does not exist.");
			return;
		}
		// Final so that the anonymous ReportletRequest can read it; the same map later drives
		// execution and is stored with the session.
		final Map parameters = requestParameters(req);
		TemplateWorkBook book;
		try {
			book = reportlet.createReport(new ReportletRequest() {
				public Object getParameter(String paramName) {
					return parameters.get(paramName);
				}
			});
		} catch (ReportletException e) {
			// A failing createReport is answered with its message instead of propagating.
			ErrorHandlerHelper.getErrorHandler().error(req, res, e.getMessage());
			return;
		}
		render(req, res, book, path, policy, parameters);
	}

	private static Map requestParameters(HttpServletRequest req) {
		Map parameters = new HashMap();
		// Only the first value of a repeated parameter is kept, since getParameter returns the
		// first value.
		for (Enumeration names = req.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			parameters.put(name, req.getParameter(name));
		}
		return parameters;
	}

	private static void render(HttpServletRequest req, HttpServletResponse res, TemplateWorkBook book, String path, ShowWorkBookPolicy policy,
			Map parameters) throws Exception {
		// Checked before execution, so a template that points at an absent data set gets an error
		// page naming it, and nothing is executed or registered.
		String missing = missingTableData(book);
		if (missing != null) {
			ErrorHandlerHelper.getErrorHandler().error(req, res, "The table data " + missing + " used by " + path + " does not exist.");
			return;
		}
		// The second argument is 2 for Policy4Form and 0 for any other policy, including null,
		// since instanceof is false for null.
		ResultWorkBook result = book.execute(parameters, policy instanceof ShowWorkBookPolicy.Policy4Form ? 2 : 0);
		// A new session is registered on every render, and its ID goes onto the body so later
		// requests from the page can name it.
		ReportSessionIDInfor infor = ReportSessionUtils.registerSessionIDInfor(parameters);
		infor.setResultWorkBook(result);
		// One repository ties together the request and the new session; every cell writer and
		// converter below shares it.
		Repository repo = new Repository(req, infor, ReportPage.WEB_RESOLUTION);

		PrintWriter writer = WebUtils.createPrintWriter(res);
		writer.print("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + escape(path) + "</title></head>");
		writer.print("<body data-sessionid=\"" + infor.getSessionID() + "\">");
		for (int i = 0; i < result.getReportCount(); i++) {
			// Each report in the result is paged on its own and gets its own CellHtmlWriter, so
			// cell ids carry the report index.
			PageSet pages = result.getResultReport(i).generateReportPageSet(null);
			CellHtmlWriter cellWriter = new CellHtmlWriter(repo, i);
			for (int p = 0; p < pages.size(); p++) {
				ReportPage reportPage = pages.getPage(p);
				// Each page becomes a relatively positioned div as tall as its web page height in
				// pixels, with a grey bottom border between pages; HTMLConverter fills it.
				Tag page = new Tag("div").cls("page").css("position", "relative").css("height", reportPage.getWebPageHeight() + "px")
						.css("border-bottom", "1px solid #ccc");
				new HTMLConverter(reportPage, cellWriter, null, repo, page, true).convert();
				writer.print(page.toString());
			}
		}
		writer.print("</body></html>");
		writer.flush();
	}

	/**
	 * 模板格子里的数据列用到而工作簿里没有的第一个数据集名, 都有时为 null.
	 */
	private static String missingTableData(TemplateWorkBook book) {
		// Scans every cell of every report and returns at the first unresolved name; a cell using
		// ds2 when only ds1 exists returns "ds2".
		for (int i = 0; i < book.getReportCount(); i++) {
			for (Iterator it = book.getTemplateReport(i).cellIterator(); it.hasNext();) {
				Object value = ((TemplateCellElement) it.next()).getValue();
				if (value instanceof DSColumn && book.getTableData(((DSColumn) value).getDSName()) == null) {
					return ((DSColumn) value).getDSName();
				}
			}
		}
		return null;
	}

	private static String escape(String s) {
		// The & must be replaced first, or the & in entities added by the later replacements would
		// be escaped again; single quotes are left unchanged.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
