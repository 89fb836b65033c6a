/*
 * Plain rectangle of zero-based column and row indexes with both ends included. The counts are end
 * minus start plus one, so the range (3,5)-(3,5) has one column and one row.
 */
package com.fr.report.core.expand;

/**
 * 表格上的一块矩形区域: 起止的列与行, 都含在内 (从0起).
 */
public class CellRange {

	public int startColumn;
	public int startRow;
	public int endColumn;
	public int endRow;

	public CellRange(int startColumn, int startRow, int endColumn, int endRow) {
		this.startColumn = startColumn;
		this.startRow = startRow;
		this.endColumn = endColumn;
		this.endRow = endRow;
	}

	public int getColumnCount() {
		return endColumn - startColumn + 1;
	}

	public int getRowCount() {
		return endRow - startRow + 1;
	}

	public String toString() {
		return "[" + startColumn + "," + startRow + "," + endColumn + "," + endRow + "]";
	}
}
