/*
 * Holds the printer chosen for server printing; null until set.
 */
package com.fr.report;

import com.fr.report.web.Printer;

/**
 * 报表在Web上的属性: 服务器打印所用的打印机.
 */
public class ReportWebAttr {

	private Printer printer;

	public Printer getPrinter() {
		return printer;
	}

	public void setPrinter(Printer printer) {
		this.printer = printer;
	}
}
