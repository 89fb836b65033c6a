/*
 * Holds a plain result cell for paginated output: its position, spans and value, plus the style,
 * GUI, page and hyperlink attributes brought over from the template cell. deriveCellElement moves
 * a cell by cloning it and setting the new position and spans.
 */
package com.fr.report;

import com.fr.base.Style;
import com.fr.report.cellElement.CellGUIAttr;
import com.fr.report.cellElement.CellPageAttr;
import com.fr.report.js.NameJavaScriptGroup;

/**
 * 分页结果表里的一般单元格: 位置, 跨度, 值, 以及从模板单元格带来的样式, 界面属性, 分页属性与超链接.
 */
public class DefaultPageCellElement implements ResultCellElement {

	private int column;
	private int row;
	/**
	 * Spans default to 1, so the no-argument constructor gives a 1x1 cell at column 0, row 0.
	 */
	private int columnSpan = 1;
	private int rowSpan = 1;
	private Object value;
	private Style style;
	private CellGUIAttr cellGUIAttr;
	private CellPageAttr cellPageAttr;
	private NameJavaScriptGroup nameHyperlinkGroup;

	public DefaultPageCellElement() {
	}

	public DefaultPageCellElement(int column, int row, Object value) {
		this(column, row, 1, 1, value);
	}

	public DefaultPageCellElement(int column, int row, int columnSpan, int rowSpan, Object value) {
		this.column = column;
		this.row = row;
		this.columnSpan = columnSpan;
		this.rowSpan = rowSpan;
		this.value = value;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getColumnSpan() {
		return columnSpan;
	}

	public void setColumnSpan(int columnSpan) {
		this.columnSpan = columnSpan;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * 没有设样式时为 null, 画时用默认样式.
	 */
	public Style getStyle() {
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public CellGUIAttr getCellGUIAttr() {
		return cellGUIAttr;
	}

	public void setCellGUIAttr(CellGUIAttr cellGUIAttr) {
		this.cellGUIAttr = cellGUIAttr;
	}

	public CellPageAttr getCellPageAttr() {
		return cellPageAttr;
	}

	public void setCellPageAttr(CellPageAttr cellPageAttr) {
		this.cellPageAttr = cellPageAttr;
	}

	public NameJavaScriptGroup getNameHyperlinkGroup() {
		return nameHyperlinkGroup;
	}

	public void setNameHyperlinkGroup(NameJavaScriptGroup nameHyperlinkGroup) {
		this.nameHyperlinkGroup = nameHyperlinkGroup;
	}

	/**
	 * 复制出的格子搬到新位置, 带着同样的值与属性 (超链接另复制一份, 以免两格互相改写公式结果).
	 */
	public CellElement deriveCellElement(int column, int row, int columnSpan, int rowSpan) {
		// The clone keeps the value, style, GUI and page attributes by reference, but it gets its
		// own clone of the hyperlink group.
		try {
			DefaultPageCellElement derived = (DefaultPageCellElement) clone();
			derived.column = column;
			derived.row = row;
			derived.columnSpan = columnSpan;
			derived.rowSpan = rowSpan;
			return derived;
		} catch (CloneNotSupportedException e) {
			// If cloning fails, a new cell is built by hand from the same references, so on this
			// path the hyperlink group is shared with the source cell.
			DefaultPageCellElement derived = new DefaultPageCellElement(column, row, columnSpan, rowSpan, value);
			derived.style = style;
			derived.cellGUIAttr = cellGUIAttr;
			derived.cellPageAttr = cellPageAttr;
			derived.nameHyperlinkGroup = nameHyperlinkGroup;
			return derived;
		}
	}

	public Object clone() throws CloneNotSupportedException {
		DefaultPageCellElement cloned = (DefaultPageCellElement) super.clone();
		if (nameHyperlinkGroup != null) {
			cloned.nameHyperlinkGroup = (NameJavaScriptGroup) nameHyperlinkGroup.clone();
		}
		return cloned;
	}

	public String toString() {
		// Example: a cell at column 2, row 3, spanning 1 by 1, with the value "abc" prints as
		// [2,3,1,1]abc.
		return "[" + column + "," + row + "," + columnSpan + "," + rowSpan + "]" + value;
	}
}
