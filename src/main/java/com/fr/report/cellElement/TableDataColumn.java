/*
 * Names one data set column and resolves it to an index in a DataModel each time it is looked up.
 */
package com.fr.report.cellElement;

import com.fr.data.DataModel;
import com.fr.data.TableDataException;
import com.fr.report.script.Calculator;

/**
 * 数据集的一列, 按列名 (不分大小写) 找.
 */
public class TableDataColumn implements Cloneable {

	private String columnName;

	public TableDataColumn(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnName() {
		return columnName;
	}

	/**
	 * column 的列名; column 为 null 时为 null.
	 */
	public static String getColumnName(TableDataColumn column) {
		return column == null ? null : column.getColumnName();
	}

	/**
	 * 这一列在 model 里是第几列 (从0起), 没有这一列时为 -1.
	 */
	public int getColumnIndex(DataModel model, Calculator calculator) throws TableDataException {
		// A null model or a null name gives -1 without touching the model; otherwise the index,
		// and any TableDataException, comes from DataModel.getColumnIndex.
		return model == null || columnName == null ? -1 : model.getColumnIndex(columnName);
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String toString() {
		return columnName;
	}
}
