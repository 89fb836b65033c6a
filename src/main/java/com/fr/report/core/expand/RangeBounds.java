/*
 * Turns a ColumnRowRange into a rectangle of start column, start row, column count and row count,
 * whichever corners the range names.
 */
package com.fr.report.core.expand;

import com.fr.base.ColumnRow;
import com.fr.report.script.core.parser.ColumnRowRange;

/**
 * 单元格区域所占的矩形.
 */
public class RangeBounds {

	private RangeBounds() {
	}

	/**
	 * {起始列, 起始行, 列数, 行数}, 正好是 ElementCase.intersect 的参数; 两端可以是任意两个对角.
	 * 区域没有起点或起点不是合法的格子时第一个数为 Integer.MAX_VALUE.
	 */
	public static int[] boundsOf(ColumnRowRange range) {
		ColumnRow from = range == null || range.getFrom() == null ? null : range.getFrom().getTargetColumnRow();
		// A null range, a null start or a start that ColumnRow.validate rejects gives the
		// Integer.MAX_VALUE marker with zero size.
		if (!ColumnRow.validate(from)) {
			return new int[] {Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0};
		}
		ColumnRow to = range.getTo() == null ? null : range.getTo().getTargetColumnRow();
		// A missing or invalid end gives a one-cell rectangle.
		if (!ColumnRow.validate(to)) {
			to = from;
		}
		// e.g. from (2, 4) to (0, 1) gives {0, 1, 3, 4}.
		int startColumn = Math.min(from.column, to.column);
		int startRow = Math.min(from.row, to.row);
		return new int[] {startColumn, startRow,
				Math.max(from.column, to.column) - startColumn + 1,
				Math.max(from.row, to.row) - startRow + 1};
	}
}
