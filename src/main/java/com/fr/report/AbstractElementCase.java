/*
 * Keeps one grid's column widths and row heights in two lists filled with default values, its
 * cells in a CellCase it delegates to, and its floating elements in a list. The two shrinkTOFit
 * methods measure text with the cell's font at 72 dpi and enlarge only the last spanned row or
 * column when the text does not fit. clone gives the copy its own width, height and float lists,
 * and its own cell store when that store is a DefaultCellCase.
 */
package com.fr.report;

import com.fr.base.unit.INCH;
import com.fr.base.unit.UNIT;
import com.fr.report.core.DynamicUnitList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 一块表格的一般实现: 列宽与行高 (没设过的取默认值), 单元格存放 (CellCase) 与悬浮元素.
 * 列数与行数取格子占到的和设过宽高的两者中大的.
 */
public abstract class AbstractElementCase implements ElementCase, Cloneable {

	public static final UNIT DEFAULT_COLUMN_WIDTH = new INCH(1f);
	public static final UNIT DEFAULT_ROW_HEIGHT = new INCH(0.25f);

	private DynamicUnitList columnWidthList = new DynamicUnitList(DEFAULT_COLUMN_WIDTH);
	private DynamicUnitList rowHeightList = new DynamicUnitList(DEFAULT_ROW_HEIGHT);
	private CellCase cellCase = new DefaultCellCase();
	private List floatElementList = new ArrayList();

	public int getColumnCount() {
		// The larger of the two counts wins. For example, cells giving 5 columns and a width list
		// of size 10 give 10.
		return Math.max(cellCase.getColumnCount(), columnWidthList.size());
	}

	public int getRowCount() {
		return Math.max(cellCase.getRowCount(), rowHeightList.size());
	}

	public UNIT getColumnWidth(int column) {
		return columnWidthList.get(column);
	}

	public void setColumnWidth(int column, UNIT width) {
		columnWidthList.set(column, width);
	}

	public UNIT getRowHeight(int row) {
		return rowHeightList.get(row);
	}

	public void setRowHeight(int row, UNIT height) {
		rowHeightList.set(row, height);
	}

	/**
	 * 列宽表本身 (不是复制的), 改它就改了这块表格的列宽.
	 */
	public DynamicUnitList getColumnWidthList() {
		return columnWidthList;
	}

	public DynamicUnitList getRowHeightList() {
		return rowHeightList;
	}

	public CellCase getCellCase() {
		return cellCase;
	}

	/**
	 * 换上另一个单元格存放, 原来的格子都不要了.
	 */
	public void setCellCase(CellCase cellCase) {
		// A null argument is replaced by an empty DefaultCellCase, so cellCase is never null.
		this.cellCase = cellCase == null ? new DefaultCellCase() : cellCase;
	}

	public Iterator cellIterator() {
		return cellCase.cellIterator();
	}

	/**
	 * 左上角在第 row 行的格子.
	 */
	public Iterator getRow(int row) {
		return cellCase.getRow(row);
	}

	public Iterator getColumn(int column) {
		return cellCase.getColumn(column);
	}

	public Iterator intersect(int column, int row, int columnCount, int rowCount) {
		return cellCase.intersect(column, row, columnCount, rowCount);
	}

	/**
	 * 盖住 (column, row) 的格子, 没有时为 null.
	 */
	public CellElement getCellElement(int column, int row) {
		return (CellElement) cellCase.get(column, row);
	}

	/**
	 * 放进一格, 与它相交的原有格子都去掉.
	 */
	public void addCellElement(CellElement cell) {
		addCellElement(cell, true);
	}

	/**
	 * override 为 false 时只替换左上角相同的那一格, 与它相交的其他格子留着.
	 */
	public void addCellElement(CellElement cell, boolean override) {
		cellCase.add(cell, override);
	}

	public CellElement removeCellElement(int column, int row) {
		return (CellElement) cellCase.removeCell(column, row);
	}

	public Iterator floatIterator() {
		// The iterator walks a copy of the list, so adding float elements during iteration does
		// not disturb it.
		return new ArrayList(floatElementList).iterator();
	}

	public void addFloatElement(FloatElement element) {
		if (element != null) {
			floatElementList.add(element);
		}
	}

	/**
	 * 格子很多时把它们移出内存的提示, 见 CellCase.toCache.
	 */
	public void cacheCellElement(int x, int y, boolean force) {
		cellCase.toCache(x, y, force);
	}

	public void releaseCellElementCache() {
		cellCase.releaseCache();
	}

	/**
	 * 加高 cell 所跨的最后一行, 使格子里的文字 (按格子的宽度折行, 用格子的字体) 放得下; 已经放得下时不变.
	 */
	public void shrinkTOFitRowHeightForCellElement(CellElement cell) {
		if (cell == null || cell.getValue() == null) {
			return;
		}
		long width = 0;
		for (int i = 0; i < cell.getColumnSpan(); i++) {
			width += getColumnWidth(cell.getColumn() + i).toFU();
		}
		long height = 0;
		for (int i = 0; i < cell.getRowSpan(); i++) {
			height += getRowHeight(cell.getRow() + i).toFU();
		}
		java.awt.FontMetrics fm = fontMetricsOf(cell);
		// The limit of -1 keeps trailing empty lines, so "a\n" counts as two lines.
		String[] lines = String.valueOf(cell.getValue()).split("\n", -1);
		int lineCount = 0;
		// Converts the FU width to points at 72 per inch to match the 72-dpi font metrics; a
		// 1-inch column gives 72.
		int widthPix = (int) (width * 72 / com.fr.base.unit.UNIT.FU_PER_INCH);
		for (int i = 0; i < lines.length; i++) {
			int w = fm.stringWidth(lines[i]);
			// Each line takes its point width divided by the cell width, rounded up, and at least
			// 1. For example, a 150-point line in a 72-point cell takes (150 + 71) / 72 = 3 lines.
			// A width of zero or less counts each line once.
			lineCount += widthPix <= 0 ? 1 : Math.max(1, (w + widthPix - 1) / widthPix);
		}
		// Each line needs the font height plus 2 points. The cast to long makes the product long
		// before it is converted back to FU.
		long needed = (long) lineCount * (fm.getHeight() + 2) * com.fr.base.unit.UNIT.FU_PER_INCH / 72;
		if (needed > height) {
			int last = cell.getRow() + cell.getRowSpan() - 1;
			// Only the last spanned row grows, by the shortfall needed - height, so the total
			// height of the span becomes exactly needed.
			setRowHeight(last, com.fr.base.unit.FU.getInstance(getRowHeight(last).toFU() + needed - height));
		}
	}

	/**
	 * 加宽 cell 所跨的最后一列, 使格子里最长的一行文字 (用格子的字体) 放得下; 已经放得下时不变.
	 */
	public void shrinkTOFitColumnWidthForCellElement(CellElement cell) {
		if (cell == null || cell.getValue() == null) {
			return;
		}
		long width = 0;
		for (int i = 0; i < cell.getColumnSpan(); i++) {
			width += getColumnWidth(cell.getColumn() + i).toFU();
		}
		java.awt.FontMetrics fm = fontMetricsOf(cell);
		String[] lines = String.valueOf(cell.getValue()).split("\n", -1);
		int max = 0;
		for (int i = 0; i < lines.length; i++) {
			max = Math.max(max, fm.stringWidth(lines[i]));
		}
		// Adds a 4-point margin to the widest line before converting to FU.
		long needed = (long) (max + 4) * com.fr.base.unit.UNIT.FU_PER_INCH / 72;
		if (needed > width) {
			int last = cell.getColumn() + cell.getColumnSpan() - 1;
			// Only the last spanned column grows, by the shortfall; the other spanned columns keep
			// their widths.
			setColumnWidth(last, com.fr.base.unit.FU.getInstance(getColumnWidth(last).toFU() + needed - width));
		}
	}

	/**
	 * 格子字体 (没有样式时用默认样式) 在 72 dpi 下的度量.
	 */
	private static java.awt.FontMetrics fontMetricsOf(CellElement cell) {
		// Only AbstractCellElement and DefaultPageCellElement provide a style. Any other cell, or
		// a null style, uses the font of Style.DEFAULT_STYLE.
		com.fr.base.Style style = cell instanceof AbstractCellElement ? ((AbstractCellElement) cell).getStyle()
				: cell instanceof DefaultPageCellElement ? ((DefaultPageCellElement) cell).getStyle() : null;
		java.awt.Font font = (style == null ? com.fr.base.Style.DEFAULT_STYLE : style).getFont();
		// A 1x1 image provides a Graphics2D to measure with; it is disposed once the metrics are
		// read.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		try {
			return g.getFontMetrics(font);
		} finally {
			g.dispose();
		}
	}

	/**
	 * 复制出的表格有自己的列宽行高与格子的存放 (存放不能复制时与原来的共用).
	 */
	public Object clone() throws CloneNotSupportedException {
		AbstractElementCase cloned = (AbstractElementCase) super.clone();
		cloned.columnWidthList = (DynamicUnitList) columnWidthList.clone();
		cloned.rowHeightList = (DynamicUnitList) rowHeightList.clone();
		// Any other kind of CellCase is shared between the copy and the original, so changing
		// cells in one changes the other.
		if (cellCase instanceof DefaultCellCase) {
			cloned.cellCase = (CellCase) ((DefaultCellCase) cellCase).clone();
		}
		// A new list holds the same float elements; the elements themselves are shared with the
		// original.
		cloned.floatElementList = new ArrayList(floatElementList);
		return cloned;
	}
}
