package com.fr.report.script.core.parser;

import com.fr.base.ColumnRow;
import com.fr.report.script.Calculator;

/**
 * 公式里的单元格引用, 如 A1; 值由计算器的名字空间按 ColumnRow 给出.
 */
public class ColumnRowLiteral extends Atom {

	private final ColumnRow columnRow;

	public ColumnRowLiteral(ColumnRow columnRow) {
		this.columnRow = columnRow;
	}

	public ColumnRow getTargetColumnRow() {
		return columnRow;
	}

	public Object eval(Calculator calculator) throws UtilEvalError {
		return calculator.resolveVariable(columnRow);
	}

	public String toString() {
		return columnRow.toString();
	}
}
