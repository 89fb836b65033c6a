/*
 * Lets one piece of sizing code serve both directions. ROW_LEAD_HELPER answers with an element
 * case's row count, column count and row height list. COL_LEAD_HELPER answers with the column
 * count, row count and column width list. A caller picks a helper once and then needs no direction
 * test afterwards.
 */
package com.fr.report;

import com.fr.report.core.DynamicUnitList;

/**
 * 沿一个方向看一块表格: ROW_LEAD_HELPER 的单位是行 (大小是行高), 另一方向是列;
 * COL_LEAD_HELPER 反过来.
 */
public abstract class CellElementCaseHelper {

	public static final CellElementCaseHelper ROW_LEAD_HELPER = new CellElementCaseHelper() {
		public int getUnitSize(AbstractElementCase ec) {
			return ec.getRowCount();
		}

		public int getOppoUnitSize(AbstractElementCase ec) {
			return ec.getColumnCount();
		}

		public DynamicUnitList getSizeList(AbstractElementCase ec) {
			return ec.getRowHeightList();
		}
	};

	public static final CellElementCaseHelper COL_LEAD_HELPER = new CellElementCaseHelper() {
		public int getUnitSize(AbstractElementCase ec) {
			return ec.getColumnCount();
		}

		public int getOppoUnitSize(AbstractElementCase ec) {
			return ec.getRowCount();
		}

		public DynamicUnitList getSizeList(AbstractElementCase ec) {
			return ec.getColumnWidthList();
		}
	};

	/**
	 * 这一方向上的单位数 (行数或列数).
	 */
	public abstract int getUnitSize(AbstractElementCase ec);

	/**
	 * 另一方向上的单位数.
	 */
	public abstract int getOppoUnitSize(AbstractElementCase ec);

	/**
	 * 这一方向上各单位的大小表本身 (改它就改了表格).
	 */
	public abstract DynamicUnitList getSizeList(AbstractElementCase ec);
}
