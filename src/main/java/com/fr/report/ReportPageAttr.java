/*
 * Holds the freeze cell used in web page preview as a plain settable ColumnRow, with no checks on
 * it.
 */
package com.fr.report;

import com.fr.base.ColumnRow;

/**
 * 表格在网页上分页预览时的设置: 冻结的格子 (它左边的列与上边的行不随滚动).
 */
public class ReportPageAttr {

	private ColumnRow freezeColumnRow;

	/**
	 * 冻结的格子, 不冻结时为 null.
	 */
	public ColumnRow getFreezeColumnRow() {
		return freezeColumnRow;
	}

	public void setFreezeColumnRow(ColumnRow freezeColumnRow) {
		this.freezeColumnRow = freezeColumnRow;
	}
}
