package com.fr.report.cellElement.core;

/**
 * 绑定到数据集一列的单元格值: 扩展时每行一格.
 */
public class DSColumn {

	private final String dsName;
	private final String columnName;

	public DSColumn(String dsName, String columnName) {
		this.dsName = dsName;
		this.columnName = columnName;
	}

	public String getDSName() {
		return dsName;
	}

	public String getColumnName() {
		return columnName;
	}

	public String toString() {
		return dsName + "." + columnName;
	}
}
