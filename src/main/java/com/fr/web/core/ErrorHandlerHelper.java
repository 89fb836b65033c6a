/*
 * Hands out one shared ErrorHandler, which logs the message and answers with a minimal HTML page
 * carrying status 500 and the escaped message.
 */
package com.fr.web.core;

import com.fr.base.FRContext;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 给出Web请求出错时回答用的 ErrorHandler.
 */
public class ErrorHandlerHelper {

	private static final ErrorHandler DEFAULT_HANDLER = new ErrorHandler();

	private ErrorHandlerHelper() {
	}

	public static ErrorHandler getErrorHandler() {
		return DEFAULT_HANDLER;
	}

	/**
	 * 出错时记日志, 并以出错页 (状态500) 回答出错信息.
	 */
	public static class ErrorHandler {

		public void error(HttpServletRequest req, HttpServletResponse res, String message) throws Exception {
			FRContext.getLogger().error(message);
			// Set before any body is written, because once the response is committed its status
			// can no longer change.
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			PrintWriter writer = WebUtils.createPrintWriter(res);
			writer.print("<html><head><title>Error</title></head><body><p>" + escape(message) + "</p></body></html>");
			writer.flush();
			writer.close();
		}

		private static String escape(String text) {
			if (text == null) {
				return "";
			}
			// & is replaced first so the entities added for <, > and " are not escaped a second
			// time; for example a<b becomes a&lt;b.
			return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}
}
