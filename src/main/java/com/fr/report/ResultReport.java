package com.fr.report;

import java.util.Map;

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

	/**
	 * 用 parameterMap (参数名到值) 重算表里的公式. 不能重算的结果表抛出 UnsupportedOperationException.
	 */
	default void recalculate(Map parameterMap) {
		throw new UnsupportedOperationException("This result report can not be recalculated.");
	}
}
