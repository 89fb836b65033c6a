package com.fr.report;

/**
 * 一张报表: 页面设置与各种页眉页脚.
 */
public interface Report {

	/**
	 * 没有自己的设置时为 null.
	 */
	ReportSettings getReportSettings();

	/**
	 * type 是 ReportHF.DEFAULT_PAGE 到 ReportHF.EVEN_PAGE 之一; 没有这种页眉时为 null.
	 */
	ReportHF getHeader(int type);

	ReportHF getFooter(int type);

	/**
	 * 放这张表的单元格与列宽行高的表格.
	 */
	ElementCase getDefaultBlock();
}
