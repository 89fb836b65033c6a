/*
 * Result cells whose column and row spans can still be changed after expansion.
 */
package com.fr.report;

/**
 * 结果表里的单元格: 扩展或分页时还可改它的跨度 (如把相邻的相同值合并成一格).
 */
public interface ResultCellElement extends CellElement {

	void setColumnSpan(int columnSpan);

	void setRowSpan(int rowSpan);
}
