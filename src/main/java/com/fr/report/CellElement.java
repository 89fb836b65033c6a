package com.fr.report;

/**
 * 表格里的一个单元格: 左上角的列与行 (从0起), 跨的列数与行数, 值.
 */
public interface CellElement {

	int getColumn();

	int getRow();

	int getColumnSpan();

	int getRowSpan();

	Object getValue();

	void setValue(Object value);
}
