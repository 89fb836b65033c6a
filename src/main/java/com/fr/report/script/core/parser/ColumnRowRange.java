package com.fr.report.script.core.parser;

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

	public Object eval(Calculator calculator) throws UtilEvalError {
		return calculator.resolveVariable(this);
	}

	public String toString() {
		return to == null ? from.toString() : from + ":" + to;
	}
}
