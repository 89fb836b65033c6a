package com.fr.report;

import com.fr.base.unit.UNIT;

import java.util.Iterator;

/**
 * 一块表格: 列宽与行高 (列与行都从0起), 单元格 (CellElement) 与悬浮元素 (FloatElement).
 */
public interface ElementCase {

	int getColumnCount();

	int getRowCount();

	UNIT getColumnWidth(int column);

	UNIT getRowHeight(int row);

	/**
	 * 逐个给出 CellElement.
	 */
	Iterator cellIterator();

	/**
	 * 逐个给出 FloatElement.
	 */
	Iterator floatIterator();

	/**
	 * 分页预览的设置 (如冻结的格子); 这块表格没有时为 null.
	 */
	default ReportPageAttr getReportPageAttr() {
		return null;
	}
}
