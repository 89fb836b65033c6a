/*
 * Fills in default parent cells for a template sheet. calculateDefaultParent visits every cell and
 * gives any cell without expand attributes a non-expanding one. For each parent that was not set
 * explicitly, it has findParent scan left or up for the nearest cell expanding in the matching
 * direction.
 */
package com.fr.report.core;

import com.fr.base.ColumnRow;
import com.fr.report.TemplateCellElement;
import com.fr.report.TemplateElementCase;
import com.fr.report.cellElement.CellExpandAttr;

import java.util.Iterator;

/**
 * 模板表的工具方法.
 */
public class SheetUtils {

	private SheetUtils() {
	}

	/**
	 * 给模板没有指定父格的单元格算出默认的父格: 左父格是同一行往左最近的往下扩展的格子, 上父格是
	 * 同一列往上最近的往右扩展的格子, 找不到时为 null. 没有扩展属性的格子添上不扩展 (方向 2) 的属性.
	 * 例: A1 往下扩展, B1 不扩展, 则 B1 的左父格为 A1, 随 A1 一起往下重复.
	 */
	public static void calculateDefaultParent(TemplateElementCase ec) {
		if (ec == null) {
			return;
		}
		for (Iterator it = ec.cellIterator(); it.hasNext();) {
			TemplateCellElement cell = (TemplateCellElement) it.next();
			CellExpandAttr attr = cell.getCellExpandAttr();
			if (attr == null) {
				attr = new CellExpandAttr();
				attr.setDirection((byte) 2);
				cell.setCellExpandAttr(attr);
			}
			if (!attr.isLeftParentSpecified()) {
				attr.setLeftParentColumnRow(findParent(ec, cell, true));
			}
			if (!attr.isUpParentSpecified()) {
				attr.setUpParentColumnRow(findParent(ec, cell, false));
			}
		}
	}

	private static ColumnRow findParent(TemplateElementCase ec, TemplateCellElement cell, boolean left) {
		int column = cell.getColumn();
		int row = cell.getRow();
		// The pre-decrement steps off the starting cell, and the scan ends after index 0; a lookup
		// that returns the starting cell itself is skipped, so a cell never becomes its own
		// parent.
		while (left ? --column >= 0 : --row >= 0) {
			TemplateCellElement parent = ec.getTemplateCellElement(column, row);
			if (parent == null || parent == cell) {
				continue;
			}
			CellExpandAttr attr = parent.getCellExpandAttr();
			// The first match wins, so a farther cell that also expands is ignored.
			if (attr != null && attr.getDirection() == (left ? 0 : 1)) {
				return ColumnRow.valueOf(parent.getColumn(), parent.getRow());
			}
		}
		return null;
	}
}
