/*
 * Answers three ops for PDF printing. One is a page embedding an object that loads a freshly
 * exported PDF of the session's report. Another is an install-path request answered with an empty
 * string. The third is a status check on the session's "genpdfprint" flag. The page is written
 * only when ReportSessionUtils accepts the request's session, and the status check looks the
 * session up by its sessionID parameter.
 */
package com.fr.web.core.admin;

import com.fr.base.core.util.TemplateUtils;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.WebUtils;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * pdf打印模块。
 * 
 */
public class PdfPrintHandler extends BaseWebHandler {

	/**
	 * Created eagerly; getInstance always returns this object.
	 */
	private static PdfPrintHandler instance = new PdfPrintHandler();

    // 单例模式.
	private PdfPrintHandler() {
	}

	public static PdfPrintHandler getInstance() {
		return instance;
	}

	/**
	 * 能否接受指定的路径。
	 * 
	 */
	public boolean accept(String url) {
		// Matches exact names only, unlike the prefix checks used by the other handlers.
		return url.equals("pdf_getpdfinstallpath") || url.equals("fr_pdfprint") || url.equals("fr_checkpdfprint");
	}

	/**
	 * 处理Web请求结果。
	 * 
	 */
	public void handle(HttpServletRequest req, HttpServletResponse res, String url) throws Exception {
		if (url.equals("fr_pdfprint")) {
			writePdfPrintPage(req, res);	
		} else if(url.equals("pdf_getpdfinstallpath")) {
		    writeInstallPath(req, res);
		}else if(url.equals("fr_checkpdfprint")){
			writePrintStatus(req, res);
		}
	}
	
	/**
	 * 报表pdf打印界面.
	 * 
	 */
	static public void writePdfPrintPage(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// sessionIDInformation
		if (ReportSessionUtils.checkSessionIDInfor(req, res) == null) {
			// When checkSessionIDInfor returns null this method writes nothing more.
			return;
		}
		StringBuffer pdfSrcURL = new StringBuffer();

		// The placeholders are filled by TemplateUtils.render below; frandom is a random fraction
		// followed by the current millisecond time, so each request gets a distinct export URL.
		pdfSrcURL.append("${servletURL}?op=export&sessionID=${sessionID}")
				 .append("&format=pdf&frandom=")
				 .append(Math.random())
				 .append(System.currentTimeMillis())
				 .append("&isPDFPrint=true&extype=ori");

		String content = "";
		// 在IE里分两种附加方法，含Codebase和不含Codebase。
		String ADOBE_PLUGIN_LINK = "\"${servletURL}?op=resource&resource=/AdobeReader.exe\"";
		// With codebase=true the object fills the page and points its codebase at the installer
		// served from resources; otherwise it is a zero-size object without one.
		if ("true".equals(WebUtils.getHTTPRequestParameter(req, "codebase"))) {
			content += "<OBJECT ID=\'PDFReader\' WIDTH=\'100%\' HEIGHT=\'100%\' CLASSID=\'CLSID:CA8A9780-280D-11CF-A24D-444553540000\'" +
					" codebase=" + ADOBE_PLUGIN_LINK + ">";
			content +="<param name=\'src\' value=\'" + pdfSrcURL + "\'></OBJECT>";
		} else {			
	        content +="<OBJECT ID=\'PDFReader\' WIDTH=\'0\' HEIGHT=\'0\' CLASSID=\'CLSID:CA8A9780-280D-11CF-A24D-444553540000\'>" 
			+ "<param name=\'src\' value=\'" + pdfSrcURL + "\'></OBJECT>";
		}
		
		PrintWriter pw = WebUtils.createPrintWriter(res);
		// Rendering replaces ${servletURL} and ${sessionID} in both the object tag and the
		// embedded PDF URL.
		pw.print(TemplateUtils.render(content));
		pw.flush();
		pw.close();
	}
	
	private void writeInstallPath(HttpServletRequest req, HttpServletResponse res) throws Exception{

		// 不提供安装路径, 返回空串.
		String path = "";
		
		// The body is always the empty string.
		PrintWriter pw = WebUtils.createPrintWriter(res);
		pw.write(path);
		pw.flush();
		pw.close();
	}
	
	private void writePrintStatus(HttpServletRequest req, HttpServletResponse res) throws Exception{
		
		PrintWriter pw = WebUtils.createPrintWriter(res);
		
	    ReportSessionIDInfor sessionIDInfo = ReportSessionUtils.getSessionIDInfor(WebUtils
                .getHTTPRequestParameter(req, "sessionID"));

	    // Replies are "error_1" for an unknown session, "gening" while the flag is true, and "ok"
	    // when the flag is false or absent.
	    if(sessionIDInfo == null){
	    	pw.print("error_1");
	    } else {
	    	Boolean generating = (Boolean) sessionIDInfo
					.getAttribute("genpdfprint");

	    	if (generating != null && generating) {
	    		pw.print("gening");
	    	} else {
	    		pw.print("ok");
	    	}
	    }
		
		pw.flush();
		pw.close();
	}
}
