/*
 * Stores related cells and their sheet indexes in two parallel lists. addCell drops nulls and
 * repeats, and getCells picks out one sheet's cells in the order they were added.
 */
package com.fr.report.core.expand;

import com.fr.report.CellElement;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个格子 (公式格或被公式引用的格子) 的关联: 与它相关的各结果格子, 各带着所在表的序号.
 * 同一表上的同一格子只记一次. 填报改了一格后, 按它重算相关的格子.
 */
public class ExpandStrategy {

	private final List cells = new ArrayList();
	private final List sheetIndexes = new ArrayList();

	/**
	 * 记下表 sheetIndex 上的一个格子; null 或已记过的不再记.
	 */
	public void addCell(CellElement cell, int sheetIndex) {
		if (cell == null) {
			return;
		}
		for (int i = 0; i < cells.size(); i++) {
			// A repeat means the same cell object on the same sheet; the same cell on another
			// sheet is recorded again. Each add scans the whole list.
			if (cells.get(i) == cell && ((Integer) sheetIndexes.get(i)).intValue() == sheetIndex) {
				return;
			}
		}
		cells.add(cell);
		sheetIndexes.add(Integer.valueOf(sheetIndex));
	}

	/**
	 * 记下表 sheetIndex 上的各格子 (CellElement), 按表里的顺序.
	 */
	public void addCells(List cellList, int sheetIndex) {
		// A null list is treated as empty.
		for (int i = 0, count = cellList == null ? 0 : cellList.size(); i < count; i++) {
			addCell((CellElement) cellList.get(i), sheetIndex);
		}
	}

	/**
	 * 表 sheetIndex 上记下的格子, 按记下的先后.
	 */
	public List getCells(int sheetIndex) {
		// A new list is built on each call, so changing it does not touch the stored cells.
		List result = new ArrayList();
		for (int i = 0; i < cells.size(); i++) {
			if (((Integer) sheetIndexes.get(i)).intValue() == sheetIndex) {
				result.add(cells.get(i));
			}
		}
		return result;
	}
}
