package com.fr.report.script.core.parser;

import com.fr.base.ColumnRow;

/**
 * 单元格引用里对一个父格的定位, 如 A1[B1:2] 中的 B1:2. op 为 1 时是当前序号加 index (B1:+2),
 * 为 2 时是当前序号减 index (B1:-2), 其它时候 index 为 0 表示当前这一个, 否则是第 index 个
 * (负数从后数).
 */
public class LocationDim {

	public static final int ABSOLUTE = 0;
	public static final int PLUS = 1;
	public static final int MINUS = 2;

	private final ColumnRow columnrow;
	private final int op;
	private final int index;

	public LocationDim(ColumnRow columnrow, int op, int index) {
		this.columnrow = columnrow;
		this.op = op;
		this.index = index;
	}

	public ColumnRow getColumnrow() {
		return columnrow;
	}

	public int getOp() {
		return op;
	}

	public int getIndex() {
		return index;
	}

	public String toString() {
		return columnrow + ":" + (op == PLUS ? "+" : op == MINUS ? "-" : "") + index;
	}
}
