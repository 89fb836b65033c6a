package com.fr.report;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 一块表格里的单元格 (Cell) 的存放: 按位置找, 按行, 按列或按区域逐个给出.
 * 一格可跨几行几列, 给出时只在它的左上角给一次. 只读的存放 (如扩展中的网格) 不支持增删,
 * 那些方法抛 UnsupportedOperationException.
 */
public interface CellCase {

	/**
	 * 按行再按列逐个给出各格.
	 */
	Iterator cellIterator();

	/**
	 * 与从 (column, row) 起 columnCount 列 rowCount 行的区域相交的各格.
	 */
	default Iterator intersect(int column, int row, int columnCount, int rowCount) {
		List result = new ArrayList();
		for (Iterator it = cellIterator(); it.hasNext();) {
			Cell cell = (Cell) it.next();
			if (cell.getColumn() < column + columnCount && cell.getColumn() + cell.getColumnSpan() > column
					&& cell.getRow() < row + rowCount && cell.getRow() + cell.getRowSpan() > row) {
				result.add(cell);
			}
		}
		return result.iterator();
	}

	/**
	 * 左上角在第 column 列的各格, 从上往下.
	 */
	default Iterator getColumn(int column) {
		List result = new ArrayList();
		for (Iterator it = cellIterator(); it.hasNext();) {
			Cell cell = (Cell) it.next();
			if (cell.getColumn() == column) {
				result.add(cell);
			}
		}
		return result.iterator();
	}

	/**
	 * 左上角在第 row 行的各格, 从左往右.
	 */
	default Iterator getRow(int row) {
		List result = new ArrayList();
		for (Iterator it = cellIterator(); it.hasNext();) {
			Cell cell = (Cell) it.next();
			if (cell.getRow() == row) {
				result.add(cell);
			}
		}
		return result.iterator();
	}

	/**
	 * 盖住 (column, row) 的格子 (合并格也算), 没有时为 null.
	 */
	default Cell get(int column, int row) {
		Iterator it = intersect(column, row, 1, 1);
		return it.hasNext() ? (Cell) it.next() : null;
	}

	/**
	 * 各格占到的最右一列加一.
	 */
	default int getColumnCount() {
		int count = 0;
		for (Iterator it = cellIterator(); it.hasNext();) {
			Cell cell = (Cell) it.next();
			count = Math.max(count, cell.getColumn() + cell.getColumnSpan());
		}
		return count;
	}

	/**
	 * 各格占到的最下一行加一.
	 */
	default int getRowCount() {
		int count = 0;
		for (Iterator it = cellIterator(); it.hasNext();) {
			Cell cell = (Cell) it.next();
			count = Math.max(count, cell.getRow() + cell.getRowSpan());
		}
		return count;
	}

	/**
	 * 放进一格. override 为 true 时先去掉与它相交的各格, 否则只替换左上角相同的那一格.
	 */
	default void add(Cell cell, boolean override) {
		throw new UnsupportedOperationException();
	}

	/**
	 * 去掉盖住 (column, row) 的格子并返回它, 没有时为 null.
	 */
	default Cell removeCell(int column, int row) {
		throw new UnsupportedOperationException();
	}

	default void clear() {
		throw new UnsupportedOperationException();
	}

	default void insertRow(int row) {
		throw new UnsupportedOperationException();
	}

	default int removeRow(int row) {
		throw new UnsupportedOperationException();
	}

	default void insertColumn(int column) {
		throw new UnsupportedOperationException();
	}

	default int removeColumn(int column) {
		throw new UnsupportedOperationException();
	}

	/**
	 * 增删以后整理存放 (如收起末尾的空行空列).
	 */
	default void recalculate() {
	}

	/**
	 * 把格子移出内存 (如写到磁盘) 的提示: 存放在内存里的什么也不做.
	 */
	default void toCache(int x, int y, boolean force) {
	}

	/**
	 * 放掉 toCache 占用的资源.
	 */
	default void releaseCache() {
	}
}
