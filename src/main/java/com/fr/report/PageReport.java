package com.fr.report;

/**
 * 按纸张分页的结果表: 格子都在一块 PageBlock 里.
 */
public interface PageReport extends ResultReport {

	PageBlock getDefaultBlock();

	/**
	 * 第一块 (只有一块时就是 getDefaultBlock) 放格子的表格.
	 */
	PageBlock getFirstPageBlock();
}
