/*
 * Immutable pair of a data set name and a column, printed as name.column, standing for a data set
 * column written directly in a formula.
 */
package com.fr.report.core;

import com.fr.report.cellElement.TableDataColumn;

/**
 * 公式里直接写的数据集的一列, 如 ds1.name (不是单元格上的数据列): 值为当前格子所对应的那些行的值.
 */
public class AnDSColumn {

	private final String dsName;
	private final TableDataColumn column;

	public AnDSColumn(String dsName, TableDataColumn column) {
		this.dsName = dsName;
		this.column = column;
	}

	public String getDsName() {
		return dsName;
	}

	public TableDataColumn getColumn() {
		return column;
	}

	public String toString() {
		return dsName + "." + column;
	}
}
