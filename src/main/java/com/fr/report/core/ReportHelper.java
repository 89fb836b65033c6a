/*
 * Measures a sheet through its column widths and row heights. The list methods return the sheet's
 * own mutable list for the two element-case kinds that store one, or else a snapshot copied size
 * by size. The float-element method walks those sizes to find where an element's bottom-right
 * corner lands.
 */
package com.fr.report.core;

import com.fr.report.AbstractElementCase;
import com.fr.report.ElementCase;
import com.fr.report.FloatElement;
import com.fr.report.TemplateElementCase;

import java.awt.Point;

/**
 * 按表格的列宽行高计算的工具方法.
 */
public class ReportHelper {

	private ReportHelper() {
	}

	/**
	 * 新建的列宽表: 各列取 ec 的列宽; 最后一列以后的取 ec 给最后一列后那一列的宽.
	 */
	public static DynamicUnitList createColumnWidthList(ElementCase ec) {
		// Every index past the copied ones gets the width the case reports for index count, so a
		// list built here answers all later columns the same way.
		int count = ec.getColumnCount();
		DynamicUnitList list = new DynamicUnitList(ec.getColumnWidth(count));
		for (int i = 0; i < count; i++) {
			list.set(i, ec.getColumnWidth(i));
		}
		return list;
	}

	/**
	 * 表格自己的列宽表 (改它就改了表格的列宽); 表格不存列宽表时新建一个.
	 */
	public static DynamicUnitList getColumnWidthList(ElementCase ec) {
		if (ec instanceof AbstractElementCase) {
			return ((AbstractElementCase) ec).getColumnWidthList();
		}
		if (ec instanceof TemplateElementCase) {
			return ((TemplateElementCase) ec).getColumnWidthList();
		}
		return createColumnWidthList(ec);
	}

	/**
	 * 表格自己的行高表, 与 getColumnWidthList 一样.
	 */
	public static DynamicUnitList getRowHeightList(ElementCase ec) {
		if (ec instanceof AbstractElementCase) {
			return ((AbstractElementCase) ec).getRowHeightList();
		}
		if (ec instanceof TemplateElementCase) {
			return ((TemplateElementCase) ec).getRowHeightList();
		}
		return createRowHeightList(ec);
	}

	/**
	 * 新建的行高表, 与 createColumnWidthList 一样.
	 */
	public static DynamicUnitList createRowHeightList(ElementCase ec) {
		int count = ec.getRowCount();
		DynamicUnitList list = new DynamicUnitList(ec.getRowHeight(count));
		for (int i = 0; i < count; i++) {
			list.set(i, ec.getRowHeight(i));
		}
		return list;
	}

	/**
	 * 悬浮元素的右下角落在哪一格. 结果的第0项为这一格 (Point 的 x 为列, y 为行);
	 * 第1, 2项为右下角离这一格左边与上边的距离 (FU, Long). 右边正好在两列的分界上时算左边那一列.
	 * 例: 列宽都是 100, 元素在第1列, 离左边 30, 宽 150, 则右边在第2列, 离它的左边 80.
	 */
	public static Object[] calculateLastColumnAndRowOfFloatElement(ElementCase ec, FloatElement fe) {
		int column = fe.getColumn();
		// x starts as the right edge in FU, measured from the left side of the element's own
		// column. Each pass subtracts one column width and moves right until x fits within the
		// current column.
		long x = fe.getLeftDistance().toFU() + fe.getWidth().toFU();
		// 隐藏 (宽为0) 的列跳过; 表格以外宽为0时停下, 免得一直往后找.
		for (long w = ec.getColumnWidth(column).toFU(); x > w; w = ec.getColumnWidth(column).toFU()) {
			if (w <= 0 && column >= ec.getColumnCount()) {
				break;
			}
			x -= w;
			column++;
		}
		int row = fe.getRow();
		long y = fe.getTopDistance().toFU() + fe.getHeight().toFU();
		// Rows are walked the same way, with y holding the bottom edge measured from the top of
		// the element's own row.
		for (long h = ec.getRowHeight(row).toFU(); y > h; h = ec.getRowHeight(row).toFU()) {
			if (h <= 0 && row >= ec.getRowCount()) {
				break;
			}
			y -= h;
			row++;
		}
		return new Object[] {new Point(column, row), Long.valueOf(x), Long.valueOf(y)};
	}
}
