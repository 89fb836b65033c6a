/*
 * Exports the computed workbook of a checked session as a PDF or as a page-set XML for the print
 * applet. Any other format, including none, gets a 400.
 */
package com.fr.web.core.admin;

import com.fr.report.PaperSetting;
import com.fr.report.ResultWorkBook;
import com.fr.schedule.output.ScheduledOutput;
import com.fr.util.Base64;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.WebUtils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 导出会话 (sessionID) 里算好的报表: format=pdf 为 PDF (PDF打印页面取的), format=pageset 为打印小程序
 * (PrintApplet) 读的页集 XML: 每页一个 Page, 带纸张设置 (FU) 与整页的 PNG 图 (Base64).
 */
public class ReportExportHandler extends BaseWebHandler {

	private static ReportExportHandler instance = new ReportExportHandler();

	private ReportExportHandler() {
	}

	public static ReportExportHandler getInstance() {
		return instance;
	}

	public boolean accept(String op) {
		return "export".equals(op);
	}

	public void handle(HttpServletRequest req, HttpServletResponse res, String op) throws Exception {
		ReportSessionIDInfor infor = ReportSessionUtils.checkSessionIDInfor(req, res);
		// A null session info ends the request here with nothing more written.
		if (infor == null) {
			return;
		}
		ResultWorkBook workBook = infor.getResultWorkBook();
		String format = WebUtils.getHTTPRequestParameter(req, "format");
		if ("pdf".equalsIgnoreCase(format)) {
			res.setContentType("application/pdf");
			OutputStream out = res.getOutputStream();
			ScheduledOutput.exportPDF(workBook, out);
			out.flush();
		} else if ("pageset".equalsIgnoreCase(format)) {
			res.setContentType("text/xml;charset=UTF-8");
			// createPrintWriter keeps the text/xml type set just above and only adds the UTF-8
			// encoding.
			PrintWriter writer = WebUtils.createPrintWriter(res);
			writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?><PageSet>");
			List pages = ScheduledOutput.paintPages(workBook, 1, "png");
			for (int i = 0; i < pages.size(); i++) {
				Object[] page = (Object[]) pages.get(i);
				// Each page array holds its paper setting at index 0 and its PNG bytes at index 3;
				// a null setting falls back to a default PaperSetting.
				PaperSetting ps = page[0] == null ? new PaperSetting() : (PaperSetting) page[0];
				// Sizes and margins are written as FU attributes, and the image bytes go Base64
				// encoded inside Image.
				writer.print("<Page><PaperSetting orientation=\"" + ps.getOrientation() + "\"><PaperSize width=\""
						+ ps.getPaperSize().getWidth().toFU() + "\" height=\"" + ps.getPaperSize().getHeight().toFU() + "\"/><Margin top=\""
						+ ps.getMargin().getTop().toFU() + "\" left=\"" + ps.getMargin().getLeft().toFU() + "\" bottom=\""
						+ ps.getMargin().getBottom().toFU() + "\" right=\"" + ps.getMargin().getRight().toFU() + "\"/></PaperSetting><Image>"
						+ Base64.encode((byte[]) page[3]) + "</Image></Page>");
			}
			writer.print("</PageSet>");
			writer.flush();
		} else {
			// A missing format parameter also ends here, with null in the message.
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "No export for the format " + format);
		}
	}
}
