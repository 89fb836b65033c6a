package com.fr.report;

/**
 * 表格里占的位置: 左上角的列与行 (从0起), 跨的列数与行数.
 */
public interface Cell {

	int getColumn();

	int getRow();

	int getColumnSpan();

	int getRowSpan();
}
