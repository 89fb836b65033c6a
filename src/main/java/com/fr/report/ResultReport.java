package com.fr.report;

/**
 * 模板执行后的一张结果表.
 */
public interface ResultReport extends Report {

	PageSet generateReportPageSet(PaperSetting paperSetting);

	/**
	 * 放结果格子的表格.
	 */
	ElementCase getDefaultBlock();

	/**
	 * 分页时从中裁出各页的表格, 一般就是 getDefaultBlock.
	 */
	default ElementCase getDefaultResultBlock() {
		return getDefaultBlock();
	}
}
