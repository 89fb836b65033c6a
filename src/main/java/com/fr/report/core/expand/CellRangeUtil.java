package com.fr.report.core.expand;

import com.fr.report.script.core.parser.ColumnRowRange;

/**
 * 单元格区域的工具方法.
 */
public class CellRangeUtil {

	private CellRangeUtil() {
	}

	/**
	 * {起始列, 起始行, 列数, 行数}; 区域没有合法的起点时第一个数为 Integer.MAX_VALUE.
	 * 例: B3:C1 为 {1, 0, 2, 3}.
	 */
	public static int[] bounds(ColumnRowRange range) {
		return RangeBounds.boundsOf(range);
	}
}
