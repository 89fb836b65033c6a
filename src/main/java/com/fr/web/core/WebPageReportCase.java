/*
 * Wraps a clipped page as an ElementCase, passing sizes and iterators straight through, and adds a
 * lookup of the cell covering any position. The lookup grid is built from the cell iterator on
 * first use and reused after that.
 */
package com.fr.web.core;

import com.fr.base.unit.UNIT;
import com.fr.report.CellElement;
import com.fr.report.ClippedReportPage;
import com.fr.report.ElementCase;

import java.util.Iterator;

/**
 * 写成网页的一张裁好的页: 列宽行高, 单元格与悬浮元素同这一页, 另外可按位置找到盖住它的单元格.
 */
public class WebPageReportCase implements ElementCase {

	private ElementCase page;
	/**
	 * [行][列] 上盖住这一格的单元格, 空格为 null.
	 */
	private CellElement[][] grid;

	public WebPageReportCase(ElementCase page) {
		this.page = page;
	}

	public int getColumnCount() {
		return page.getColumnCount();
	}

	public int getRowCount() {
		return page.getRowCount();
	}

	public UNIT getColumnWidth(int column) {
		return page.getColumnWidth(column);
	}

	public UNIT getRowHeight(int row) {
		return page.getRowHeight(row);
	}

	public Iterator cellIterator() {
		return page.cellIterator();
	}

	public Iterator floatIterator() {
		return page.floatIterator();
	}

	/**
	 * 盖住 (column, row) 的单元格 (合并格也算), 没有时为 null.
	 */
	public CellElement getCellElement(int column, int row) {
		// Out-of-range positions return null without building the grid.
		if (column < 0 || row < 0 || column >= getColumnCount() || row >= getRowCount()) {
			return null;
		}
		if (grid == null) {
			grid = buildGrid();
		}
		return grid[row][column];
	}

	private CellElement[][] buildGrid() {
		int columnCount = getColumnCount();
		int rowCount = getRowCount();
		CellElement[][] result = new CellElement[rowCount][columnCount];
		// Each cell fills every position of its span clipped to the page, and where spans overlap,
		// the cell iterated later wins. Example: on a 2-by-2 page, a cell at column 1, row 0
		// spanning 2 columns and 3 rows fills only column 1 of rows 0 and 1.
		for (Iterator it = page.cellIterator(); it.hasNext();) {
			CellElement cell = (CellElement) it.next();
			int toRow = Math.min(rowCount, cell.getRow() + cell.getRowSpan());
			int toColumn = Math.min(columnCount, cell.getColumn() + cell.getColumnSpan());
			for (int r = Math.max(0, cell.getRow()); r < toRow; r++) {
				for (int c = Math.max(0, cell.getColumn()); c < toColumn; c++) {
					result[r][c] = cell;
				}
			}
		}
		return result;
	}
}
