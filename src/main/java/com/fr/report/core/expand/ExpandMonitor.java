package com.fr.report.core.expand;

/**
 * 看着扩展进度的对象: 每扩展完一个模板格告诉它一次; 它要求停下时扩展中止.
 */
public interface ExpandMonitor {

	/**
	 * 模板格 (column, row) 扩展完, 扩展出 count 格.
	 */
	void cellExpanded(int column, int row, int count);

	boolean isCanceled();
}
