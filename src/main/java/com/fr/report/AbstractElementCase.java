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
	 * 复制出的表格有自己的列宽行高与格子的存放 (存放不能复制时与原来的共用).
	 */
	public Object clone() throws CloneNotSupportedException {
		AbstractElementCase cloned = (AbstractElementCase) super.clone();
		cloned.columnWidthList = (DynamicUnitList) columnWidthList.clone();
		cloned.rowHeightList = (DynamicUnitList) rowHeightList.clone();
		if (cellCase instanceof DefaultCellCase) {
			cloned.cellCase = (CellCase) ((DefaultCellCase) cellCase).clone();
		}
		cloned.floatElementList = new ArrayList(floatElementList);
		return cloned;
	}
}
