package com.fr.report.core.expand;

/**
 * 可以并入其它区域而变大的矩形区域. 从 (MAX, MAX, MIN, MIN) 开始逐个 union, 得到的是
 * 盖住所有并入区域的最小矩形.
 */
public class CellArea extends CellRange {

	public CellArea(int startColumn, int startRow, int endColumn, int endRow) {
		super(startColumn, startRow, endColumn, endRow);
	}

	/**
	 * 把 other 并进来; other 为 null 时不变.
	 */
	public void union(CellRange other) {
		if (other == null) {
			return;
		}
		startColumn = Math.min(startColumn, other.startColumn);
		startRow = Math.min(startRow, other.startRow);
		endColumn = Math.max(endColumn, other.endColumn);
		endRow = Math.max(endRow, other.endRow);
	}
}
