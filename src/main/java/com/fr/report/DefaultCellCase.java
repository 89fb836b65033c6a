/*
 * Keeps cells in memory, indexed by their top-left row, with each row list sorted by column.
 * Lookups scan only from the target row back by the largest row span seen, because no cell
 * starting further up can reach the target row. Row and column counts are kept as running maxima
 * on add, and recomputed from scratch only after a removal, a replacement or recalculate marks
 * them stale.
 */
package com.fr.report;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 放在内存里的单元格存放: 每行一个按列排好的列表, 存左上角在这一行的格子.
 * 找盖住某一位置的格子时, 只往上看最大行跨度那么多行.
 */
public class DefaultCellCase implements CellCase, Cloneable {

	/**
	 * 第 i 项为左上角在第 i 行的各格 (按列排), 没有格子的行为 null.
	 */
	private List rows = new ArrayList();
	/**
	 * This only grows on add and is reset only by clear, so after removals it can exceed the true
	 * maximum. Lookups then scan extra rows but still find every cell.
	 */
	private int maxRowSpan = 1;
	private int rowCount = 0;
	private int columnCount = 0;
	/**
	 * 去掉格子后 rowCount 与 columnCount 要重算.
	 */
	private boolean countDirty = false;

	public Iterator cellIterator() {
		List result = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			List row = (List) rows.get(i);
			if (row != null) {
				result.addAll(row);
			}
		}
		return result.iterator();
	}

	public Iterator getRow(int row) {
		List list = row >= 0 && row < rows.size() ? (List) rows.get(row) : null;
		return list == null ? new ArrayList().iterator() : new ArrayList(list).iterator();
	}

	public Iterator intersect(int column, int row, int columnCount, int rowCount) {
		List result = new ArrayList();
		// Example: for row 10 with maxRowSpan 3, the scan starts at row 8, the highest row whose
		// cells could reach row 10.
		int from = Math.max(0, row - maxRowSpan + 1);
		int to = Math.min(rows.size(), row + rowCount);
		for (int i = from; i < to; i++) {
			List list = (List) rows.get(i);
			if (list == null) {
				continue;
			}
			for (int j = 0; j < list.size(); j++) {
				Cell cell = (Cell) list.get(j);
				// Row lists are sorted by column, so once a cell starts to the right of the area,
				// no later cell in the list can overlap it.
				if (cell.getColumn() >= column + columnCount) {
					break;
				}
				if (cell.getColumn() + cell.getColumnSpan() > column && cell.getRow() + cell.getRowSpan() > row) {
					result.add(cell);
				}
			}
		}
		return result.iterator();
	}

	public Cell get(int column, int row) {
		// Walks upward from the nearest stored row and returns the first cell found that covers
		// the position.
		for (int i = Math.min(row, rows.size() - 1); i >= 0 && i > row - maxRowSpan; i--) {
			List list = (List) rows.get(i);
			if (list == null) {
				continue;
			}
			for (int j = 0; j < list.size(); j++) {
				Cell cell = (Cell) list.get(j);
				if (cell.getColumn() > column) {
					break;
				}
				if (cell.getColumn() + cell.getColumnSpan() > column && cell.getRow() + cell.getRowSpan() > row) {
					return cell;
				}
			}
		}
		return null;
	}

	public int getColumnCount() {
		recount();
		return columnCount;
	}

	public int getRowCount() {
		recount();
		return rowCount;
	}

	/**
	 * 位置为负或跨度不到1的格子不放.
	 */
	public void add(Cell cell, boolean override) {
		if (cell == null || cell.getRow() < 0 || cell.getColumn() < 0 || cell.getRowSpan() < 1 || cell.getColumnSpan() < 1) {
			return;
		}
		if (override) {
			List overlapped = new ArrayList();
			for (Iterator it = intersect(cell.getColumn(), cell.getRow(), cell.getColumnSpan(), cell.getRowSpan()); it.hasNext();) {
				overlapped.add(it.next());
			}
			for (int i = 0; i < overlapped.size(); i++) {
				remove((Cell) overlapped.get(i));
			}
		}
		// Pads with null rows so the cell's top-left row has a slot.
		while (rows.size() <= cell.getRow()) {
			rows.add(null);
		}
		List list = (List) rows.get(cell.getRow());
		if (list == null) {
			list = new ArrayList();
			rows.set(cell.getRow(), list);
		}
		int index = 0;
		while (index < list.size() && ((Cell) list.get(index)).getColumn() < cell.getColumn()) {
			index++;
		}
		// A cell at the same top-left position is replaced. The old cell may have spanned further,
		// so the counts are marked for recount.
		if (index < list.size() && ((Cell) list.get(index)).getColumn() == cell.getColumn()) {
			list.set(index, cell);
			countDirty = true;
		} else {
			list.add(index, cell);
		}
		// Counts only grow here, so the running maxima stay correct without a recount.
		maxRowSpan = Math.max(maxRowSpan, cell.getRowSpan());
		rowCount = Math.max(rowCount, cell.getRow() + cell.getRowSpan());
		columnCount = Math.max(columnCount, cell.getColumn() + cell.getColumnSpan());
	}

	public Cell removeCell(int column, int row) {
		Cell cell = get(column, row);
		if (cell != null) {
			remove(cell);
		}
		return cell;
	}

	private void remove(Cell cell) {
		List list = cell.getRow() < rows.size() ? (List) rows.get(cell.getRow()) : null;
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				// Matched by identity rather than equals, so only this exact object is removed.
				if (list.get(i) == cell) {
					list.remove(i);
					countDirty = true;
					break;
				}
			}
		}
	}

	public void clear() {
		rows.clear();
		maxRowSpan = 1;
		rowCount = 0;
		columnCount = 0;
		countDirty = false;
	}

	/**
	 * 去掉末尾没有格子的行.
	 */
	public void recalculate() {
		while (rows.size() > 0 && (rows.get(rows.size() - 1) == null || ((List) rows.get(rows.size() - 1)).isEmpty())) {
			rows.remove(rows.size() - 1);
		}
		// Counts are recomputed on the next getRowCount or getColumnCount.
		countDirty = true;
	}

	private void recount() {
		if (!countDirty) {
			return;
		}
		rowCount = 0;
		columnCount = 0;
		for (int i = 0; i < rows.size(); i++) {
			List list = (List) rows.get(i);
			for (int j = 0; list != null && j < list.size(); j++) {
				Cell cell = (Cell) list.get(j);
				rowCount = Math.max(rowCount, cell.getRow() + cell.getRowSpan());
				columnCount = Math.max(columnCount, cell.getColumn() + cell.getColumnSpan());
			}
		}
		countDirty = false;
	}

	/**
	 * 复制出的存放有自己的行列表, 格子本身与原来的共用.
	 */
	public Object clone() throws CloneNotSupportedException {
		DefaultCellCase cloned = (DefaultCellCase) super.clone();
		cloned.rows = new ArrayList(rows.size());
		for (int i = 0; i < rows.size(); i++) {
			List list = (List) rows.get(i);
			cloned.rows.add(list == null ? null : new ArrayList(list));
		}
		return cloned;
	}
}
