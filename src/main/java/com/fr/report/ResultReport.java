package com.fr.report;

/**
 * 模板执行后的一张结果表.
 */
public interface ResultReport extends Report {

	PageSet generateReportPageSet(PaperSetting paperSetting);
}
