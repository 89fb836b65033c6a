/*
 * Single entry servlet: each GET or POST either renders a template or goes to one handler chosen
 * by the op parameter. The request is kept in a thread-local for the length of the call, so
 * rendering code can reach it through getCurrentRequest, and cleared afterwards. Unknown ops get a
 * 404, and failures other than IOException are wrapped in ServletException.
 */
package com.fr.web;

import com.fr.web.core.admin.AnalysisViewHandler;
import com.fr.web.core.admin.AttachmentHandler;
import com.fr.web.core.admin.BaseWebHandler;
import com.fr.web.core.admin.FileSystemHandler;
import com.fr.web.core.admin.PdfPrintHandler;
import com.fr.web.core.admin.PrivilegeHandler;
import com.fr.web.core.admin.PrinterOffsetHandler;
import com.fr.web.core.admin.ScheduleHandler;
import com.fr.web.core.admin.ReportExportHandler;
import com.fr.web.core.admin.ReportletRenderer;
import com.fr.web.core.admin.ServerConsoleHandler;
import com.fr.web.core.ShowWorkBookPolicy;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 报表服务的Servlet, 按请求的op参数交给第一个接受它的处理者。带 reportlet 参数 (环境里的模板) 而没有 op 时
 * 把模板分页写成HTML, op 为 form 时按表单 (带控件) 写。
 */
public class ReportServlet extends HttpServlet {

	/**
	 * Holds a request only while doGet runs; it is cleared in finally so a pooled thread never
	 * carries it into its next request.
	 */
	private static final ThreadLocal CURRENT_REQUEST = new ThreadLocal();

	/**
	 * Order matters: the first handler whose accept returns true gets the op, so an op accepted by
	 * two handlers goes to the earlier one.
	 */
	private static final BaseWebHandler[] HANDLERS = new BaseWebHandler[] {
			PdfPrintHandler.getInstance(),
			FileSystemHandler.getInstance(),
			AttachmentHandler.getInstance(),
			PrivilegeHandler.getInstance(),
			ScheduleHandler.getInstance(),
			PrinterOffsetHandler.getInstance(),
			ReportExportHandler.getInstance(),
			ServerConsoleHandler.getInstance(),
			AnalysisViewHandler.getInstance()
	};

	/**
	 * 当前线程正在处理的请求, 模板渲染从中取变量.
	 */
	public static HttpServletRequest getCurrentRequest() {
		return (HttpServletRequest) CURRENT_REQUEST.get();
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String op = req.getParameter("op");
		String reportlet = req.getParameter("reportlet");
		// A reportlet parameter wins only when op is absent or "form"; for example
		// reportlet=x&op=export goes to the handlers instead.
		boolean showReportlet = reportlet != null && (op == null || "form".equals(op));
		BaseWebHandler handler = null;
		// The search stops at the first match and does not run at all when rendering or when op is
		// missing.
		for (int i = 0; !showReportlet && op != null && handler == null && i < HANDLERS.length; i++) {
			if (HANDLERS[i].accept(op)) {
				handler = HANDLERS[i];
			}
		}
		// A request with neither reportlet nor op also lands here and gets a 404 whose message
		// reads op=null.
		if (!showReportlet && handler == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND, "no handler for op=" + op);
			return;
		}
		// Set only after routing succeeds, so 404 answers never touch the thread-local.
		CURRENT_REQUEST.set(req);
		try {
			if (showReportlet) {
				ReportletRenderer.render(req, res, reportlet, op == null ? new ShowWorkBookPolicy.Policy4Page() : new ShowWorkBookPolicy.Policy4Form());
			} else {
				handler.handle(req, res, op);
			}
		} catch (IOException e) {
			// IOException is rethrown unchanged instead of being wrapped with the other failures.
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			CURRENT_REQUEST.remove();
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// POST is handled like GET, so parameters may come from the query string or a form body.
		doGet(req, res);
	}
}
