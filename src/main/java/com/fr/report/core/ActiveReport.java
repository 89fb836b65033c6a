/*
 * Base for a ResultReport whose pages are computed on request instead of all at once. Page
 * settings, headers and footers are read from the wrapped template report, packee, and are null
 * when packee is null; the owning result workbook is whatever was last set.
 */
package com.fr.report.core;

import com.fr.report.ElementCase;
import com.fr.report.ReportHF;
import com.fr.report.ReportSettings;
import com.fr.report.ResultReport;
import com.fr.report.ResultWorkBook;
import com.fr.report.TemplateReport;

/**
 * 边算边分页的结果表: 不先把整张表算出来, 而是要哪几页才由子类算哪几页. 页面设置与页眉页脚
 * 取自包着的模板表 (packee).
 */
public abstract class ActiveReport implements ResultReport {

	/**
	 * 分页时记到日志里的提示.
	 */
	protected static final String ALERT_INFO = "The report is calculated page by page as the pages are requested; "
			+ "the page count may be unknown until the last page is calculated.";

	/**
	 * Protected so that subclasses can read the template while computing pages.
	 */
	protected TemplateReport packee;
	private ResultWorkBook resultWorkBook;

	public ActiveReport(TemplateReport packee) {
		this.packee = packee;
	}

	public TemplateReport getPackee() {
		return packee;
	}

	public ResultWorkBook getResultWorkBook() {
		return resultWorkBook;
	}

	public void setResultWorkBook(ResultWorkBook resultWorkBook) {
		this.resultWorkBook = resultWorkBook;
	}

	public ReportSettings getReportSettings() {
		return packee == null ? null : packee.getReportSettings();
	}

	public ReportHF getHeader(int type) {
		return packee == null ? null : packee.getHeader(type);
	}

	public ReportHF getFooter(int type) {
		return packee == null ? null : packee.getFooter(type);
	}

	/**
	 * 整张表没有一次算出来, 没有放全部结果格子的表格; 各页的格子从 generateReportPageSet 的页里取.
	 */
	public ElementCase getDefaultBlock() {
		// Always throws, so callers cannot get a default block from this kind of report.
		throw new UnsupportedOperationException("the cells of an active report are calculated page by page");
	}
}
