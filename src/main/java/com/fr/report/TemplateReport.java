package com.fr.report;

/**
 * 模板里的一张表.
 */
public interface TemplateReport extends Report {

	/**
	 * 填报的设置; 不填报时为 null.
	 */
	ReportWriteAttr getReportWriteAttr();

	/**
	 * 这张表所在的模板工作簿.
	 */
	TemplateWorkBook getTemplateWorkBook();
}
