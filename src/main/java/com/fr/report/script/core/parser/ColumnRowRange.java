/*
 * A node for one cell or a rectangle of cells. resolve turns it into a zero-based column, row and
 * size for a callback, while eval looks the node itself up through the calculator's name spaces.
 */
package com.fr.report.script.core.parser;

import com.fr.base.ColumnRow;
import com.fr.report.script.Calculator;

/**
 * 公式里的单元格区域, 如 A1:B3 (只有一个单元格时 to 为 null).
 */
public class ColumnRowRange extends Atom {

	private final ColumnRowLiteral from;
	private final ColumnRowLiteral to;

	public ColumnRowRange(ColumnRowLiteral from, ColumnRowLiteral to) {
		this.from = from;
		this.to = to;
	}

	public ColumnRowLiteral getFrom() {
		return from;
	}

	public ColumnRowLiteral getTo() {
		return to;
	}

	/**
	 * 只有一个单元格的区域.
	 */
	public static ColumnRowRange columnRow2Range(ColumnRow columnRow) {
		return new ColumnRowRange(new ColumnRowLiteral(columnRow), null);
	}

	/**
	 * 区域左上角的列与行和所占的列数与行数交给 action 算出值. 例: B2:C4 为列1, 行1, 2列3行.
	 */
	public Object resolve(Calculator calculator, IntersectAction action) {
		ColumnRow a = from.getTargetColumnRow();
		// A null to makes this a single cell, so both counts are 1.
		ColumnRow b = to == null ? a : to.getTargetColumnRow();
		// Taking the min of each coordinate lets a reversed range work: C4:B2 gives column 1, row
		// 1, 2 columns and 3 rows, the same as B2:C4.
		int column = Math.min(a.getColumn(), b.getColumn());
		int row = Math.min(a.getRow(), b.getRow());
		return action.intersect(calculator, column, row,
				Math.abs(a.getColumn() - b.getColumn()) + 1, Math.abs(a.getRow() - b.getRow()) + 1);
	}

	/**
	 * 按区域的位置算出区域的值.
	 */
	public interface IntersectAction {

		Object intersect(Calculator calculator, int column, int row, int columnCount, int rowCount);
	}

	public Object eval(Calculator calculator) throws UtilEvalError {
		// eval never calls resolve; a name space has to recognize the range.
		return calculator.resolveVariable(this);
	}

	public String toString() {
		// A single cell prints as "A1", a range as "A1:B3".
		return to == null ? from.toString() : from + ":" + to;
	}
}
