package com.fr.report;

/**
 * 模板上可以单独扩展成一块结果的表格 (一张表或聚合报表的一块).
 */
public interface SingleBlock extends ElementCase {

	/**
	 * 这一块所在的模板报表.
	 */
	Report getTemplateReport();

	/**
	 * 分页预览时装结果的一块新表格.
	 */
	PageBlock createPageBlock();

	/**
	 * 把单元格以外的东西 (列宽, 行高, 悬浮元素的复制) 放进结果 ec; 单元格由扩展放.
	 */
	void convertWithoutCellCaseToResultElementCase(AbstractResultElementCase ec) throws CloneNotSupportedException;
}
