package com.fr.report.core.expand;

/**
 * 一个工作簿计算时各张表的 ExpandReference: 表名就是块名.
 */
public class ExpandContext extends ExpandReference {

	/**
	 * 扩展器所算的那张表的序号, 没有时为 -1.
	 */
	public int indexOfReport(CellExpander expander) {
		return indexOfExpander(expander);
	}

	/**
	 * 表名 (不分大小写) 的序号, 没有时为 -1.
	 */
	public int indexOfSheetName(String sheetName) {
		return indexOf(sheetName);
	}
}
