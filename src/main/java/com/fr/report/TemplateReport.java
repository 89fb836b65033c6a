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

	/**
	 * 放这张表的单元格与列宽行高的表格.
	 */
	TemplateElementCase getDefaultBlock();

	/**
	 * 扩展时读的模板表格, 与 getDefaultBlock 相同.
	 */
	TemplateElementCase getDefaultTemplateBlock();
}
