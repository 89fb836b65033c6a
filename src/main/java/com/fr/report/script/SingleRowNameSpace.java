/*
 * Resolves column names to values in one row of a data model. One leading "$" is stripped, and so
 * is a case-insensitive "dsName." prefix. The row index can be changed, so one instance can be
 * moved from row to row.
 */
package com.fr.report.script;

import com.fr.base.FRContext;
import com.fr.data.DataModel;
import com.fr.data.TableDataException;

/**
 * 数据集一行的名字空间: 列名 (或 $列名, 不分大小写) 是这一行在那一列的值. dsName 不为空时
 * "dsName.列名" 也认. 行号 rowIndex 为 -1 (或超出行数) 时什么名字也不认.
 */
public class SingleRowNameSpace extends AbstractNameSpace {

	private final DataModel dataModel;
	private int rowIndex;
	private final String dsName;

	public SingleRowNameSpace(DataModel dataModel, int rowIndex, String dsName) {
		this.dataModel = dataModel;
		this.rowIndex = rowIndex;
		this.dsName = dsName;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	public Object getVariable(Object name, Calculator calculator) {
		// A non-string name, a missing model or a negative row gives null, so -1 switches the name
		// space off.
		if (!(name instanceof String) || dataModel == null || rowIndex < 0) {
			return null;
		}
		String columnName = (String) name;
		if (columnName.startsWith("$")) {
			columnName = columnName.substring(1);
		}
		// The prefix match ignores case: with dsName "ds1", "$DS1.amount" is stripped to "amount".
		// A name without the prefix is left as it is.
		if (dsName != null && columnName.regionMatches(true, 0, dsName + ".", 0, dsName.length() + 1)) {
			columnName = columnName.substring(dsName.length() + 1);
		}
		try {
			// hasRow is checked before getColumnIndex, so a row past the end gives null instead of
			// an error from getValueAt.
			if (!dataModel.hasRow(rowIndex)) {
				return null;
			}
			int column = dataModel.getColumnIndex(columnName);
			// A column index below 0 means no such column, which gives null.
			return column < 0 ? null : dataModel.getValueAt(rowIndex, column);
		} catch (TableDataException e) {
			// Data errors are logged and reported as an unknown name, not thrown.
			FRContext.getLogger().error(e.getMessage(), e);
			return null;
		}
	}
}
