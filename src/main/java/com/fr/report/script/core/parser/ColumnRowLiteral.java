/*
 * A cell reference node with optional location, condition and start/end parts. Evaluation resolves
 * only the bare cell through the calculator's name spaces; the extra parts are only stored and
 * handed out by getters. toString prints just the cell.
 */
package com.fr.report.script.core.parser;

import com.fr.base.ColumnRow;
import com.fr.report.script.Calculator;

/**
 * 公式里的单元格引用, 如 A1; 值由计算器的名字空间按 ColumnRow 给出.
 */
public class ColumnRowLiteral extends Atom {

	private final ColumnRow columnRow;
	/**
	 * Set only by the full constructor; null means there is no limit by left parent.
	 */
	private ColumnRowLocation leftLocation;
	private ColumnRowLocation upLocation;
	/**
	 * A filter expression; null means no filter.
	 */
	private ConditionalOrExpression condition;
	/**
	 * start and end give the slice taken from the expanded cells; null means no bound.
	 */
	private ConditionalOrExpression start;
	private ConditionalOrExpression end;

	public ColumnRowLiteral(ColumnRow columnRow) {
		this.columnRow = columnRow;
	}

	/**
	 * 带定位的引用, 如 A1[B1:2;C1:1]{条件}[起:止]: 按左父格与上父格的定位, 过滤条件, 以及取第几个到第几个.
	 * 不要的部分为 null.
	 */
	public ColumnRowLiteral(ColumnRow columnRow, ColumnRowLocation leftLocation, ColumnRowLocation upLocation,
			ConditionalOrExpression condition, ConditionalOrExpression start, ConditionalOrExpression end) {
		this.columnRow = columnRow;
		this.leftLocation = leftLocation;
		this.upLocation = upLocation;
		this.condition = condition;
		this.start = start;
		this.end = end;
	}

	/**
	 * 只是一个单元格, 没有定位, 条件与起止.
	 */
	public boolean isPureColumnRow() {
		// True only when all five optional parts are null; any one of them makes the reference
		// qualified.
		return leftLocation == null && upLocation == null && condition == null && start == null && end == null;
	}

	public ColumnRowLocation getLeftLocation() {
		return leftLocation;
	}

	public ColumnRowLocation getUpLocation() {
		return upLocation;
	}

	public ConditionalOrExpression getCondition() {
		return condition;
	}

	public ConditionalOrExpression getStart() {
		return start;
	}

	public ConditionalOrExpression getEnd() {
		return end;
	}

	public ColumnRow getTargetColumnRow() {
		return columnRow;
	}

	public Object eval(Calculator calculator) throws UtilEvalError {
		// The optional parts play no role here, so A1[B1:2]{x} evaluates the same as A1.
		return calculator.resolveVariable(columnRow);
	}

	public String toString() {
		// Only the cell is printed, so a qualified reference loses its extra parts as text.
		return columnRow.toString();
	}
}
