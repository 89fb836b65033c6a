package com.fr.report;

import com.fr.report.js.NameJavaScriptGroup;

/**
 * 表格里的一个单元格: 左上角的列与行 (从0起), 跨的列数与行数, 值.
 */
public interface CellElement extends Cell, Elem {

	int getColumn();

	int getRow();

	int getColumnSpan();

	int getRowSpan();

	Object getValue();

	void setValue(Object value);

	/**
	 * 单元格上的超链接, 没有时为 null.
	 */
	default NameJavaScriptGroup getNameHyperlinkGroup() {
		return null;
	}

	/**
	 * 搬到 (column, row) 的一个新单元格, 跨度与值同这一格.
	 */
	default CellElement deriveCellElement(int column, int row) {
		return deriveCellElement(column, row, getColumnSpan(), getRowSpan());
	}

	/**
	 * 搬到 (column, row) 并改了跨度的一个新单元格, 值同这一格; 原来的格子不变.
	 */
	default CellElement deriveCellElement(int column, int row, int columnSpan, int rowSpan) {
		return new DefaultPageCellElement(column, row, columnSpan, rowSpan, getValue());
	}

	Object clone() throws CloneNotSupportedException;
}
