/*
 * Pairs a data model with the row numbers being processed.
 */
package com.fr.report.script;

import com.fr.data.DataModel;

/**
 * 正在处理的数据集的一些行: 数据集取出的结果与其中的行号 (从0起).
 */
public class RowsTableData {

	private final DataModel dataModel;
	private final int[] rows;

	public RowsTableData(DataModel dataModel, int[] rows) {
		this.dataModel = dataModel;
		// A null row array becomes an empty one, so callers never see null.
		this.rows = rows == null ? new int[0] : rows;
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	public int[] getRows() {
		// The stored array itself is returned, so changing it changes these rows.
		return rows;
	}
}
