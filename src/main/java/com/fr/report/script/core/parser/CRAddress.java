/*
 * A node whose value is looked up by the node itself, keyed on one cell position.
 */
package com.fr.report.script.core.parser;

import com.fr.base.ColumnRow;
import com.fr.report.script.Calculator;

/**
 * 公式里的 &amp;A1: 单元格 A1 扩展出的格子中当前这一格的序号 (从1起), 由计算器的名字空间给出.
 */
public class CRAddress extends Atom {

	private final ColumnRow columnRow;

	public CRAddress(ColumnRow columnRow) {
		this.columnRow = columnRow;
	}

	public ColumnRow getTargetColumnRow() {
		return columnRow;
	}

	public ColumnRow getTarget() {
		// Returns the same cell as getTargetColumnRow.
		return columnRow;
	}

	public Object eval(Calculator calculator) throws UtilEvalError {
		// Passing the node rather than its ColumnRow keeps the "&A1" lookup apart from a plain A1
		// lookup.
		return calculator.resolveVariable(this);
	}

	public String toString() {
		// Prints "&" before the cell, for example "&A1".
		return "&" + columnRow;
	}
}
