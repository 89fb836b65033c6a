/*
 * Maps a lead direction onto Cell's column and row accessors, so expansion and column-splitting
 * code can be written once in terms of index, opposite index and their spans. Both helpers build
 * moved cells through CellElement.deriveCellElement, which leaves the source cell unchanged.
 */
package com.fr.report;

/**
 * 沿一个方向看单元格: ROW_LEAD_Helper 以行为主 (index 是行, opposite 是列), COL_LEAD_HELPER 以列为主.
 * 扩展与分栏时用它写一份对两个方向都适用的代码.
 */
public abstract class CellHelper {

	public static final CellHelper ROW_LEAD_Helper = new CellHelper() {
		public int getIndex(Cell cell) {
			return cell.getRow();
		}

		public int getOppositeIndex(Cell cell) {
			return cell.getColumn();
		}

		public int getSpan(Cell cell) {
			return cell.getRowSpan();
		}

		public int getOppositeSpan(Cell cell) {
			return cell.getColumnSpan();
		}

		// deriveCellElement takes the column before the row, so the row-led helper swaps its
		// arguments. For example, derive(e, 5, 2, 1, 3) becomes deriveCellElement(2, 5, 3, 1): a
		// cell at column 2, row 5, spanning 3 columns and 1 row.
		public CellElement derive(CellElement element, int index, int oppositeIndex, int span, int oppositeSpan) {
			return element.deriveCellElement(oppositeIndex, index, oppositeSpan, span);
		}
	};

	public static final CellHelper COL_LEAD_HELPER = new CellHelper() {
		public int getIndex(Cell cell) {
			return cell.getColumn();
		}

		public int getOppositeIndex(Cell cell) {
			return cell.getRow();
		}

		public int getSpan(Cell cell) {
			return cell.getColumnSpan();
		}

		public int getOppositeSpan(Cell cell) {
			return cell.getRowSpan();
		}

		public CellElement derive(CellElement element, int index, int oppositeIndex, int span, int oppositeSpan) {
			return element.deriveCellElement(index, oppositeIndex, span, oppositeSpan);
		}
	};

	public abstract int getIndex(Cell cell);

	public abstract int getOppositeIndex(Cell cell);

	public abstract int getSpan(Cell cell);

	public abstract int getOppositeSpan(Cell cell);

	/**
	 * 搬到 (index, oppositeIndex) 并改了跨度的新格子; 原来的格子不变.
	 */
	public abstract CellElement derive(CellElement element, int index, int oppositeIndex, int span, int oppositeSpan);

	/**
	 * 搬到 (index, oppositeIndex) 的新格子, 跨度不变.
	 */
	public CellElement derive(CellElement element, int index, int oppositeIndex) {
		// Spans are read through this same helper, so they stay in its orientation when they are
		// passed back to the five-argument derive.
		return derive(element, index, oppositeIndex, getSpan(element), getOppositeSpan(element));
	}
}
