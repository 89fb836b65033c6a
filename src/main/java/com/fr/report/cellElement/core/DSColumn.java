package com.fr.report.cellElement.core;

import com.fr.base.FRContext;
import com.fr.base.core.list.IntList;
import com.fr.data.DataModel;
import com.fr.data.TableDataException;
import com.fr.report.cellElement.TableDataColumn;
import com.fr.report.script.Calculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * 绑定到数据集一列的单元格值: 扩展时每行一格.
 */
public class DSColumn {

	private final String dsName;
	private final String columnName;
	private RecordGrouper grouper = new FunctionGrouper();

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

	/**
	 * 绑定的列.
	 */
	public TableDataColumn getColumn() {
		return new TableDataColumn(columnName);
	}

	/**
	 * 行的分组方法; 没有另设时值相同的行为一组.
	 */
	public RecordGrouper getGrouper() {
		return grouper;
	}

	public void setGrouper(RecordGrouper grouper) {
		this.grouper = grouper == null ? new FunctionGrouper() : grouper;
	}

	/**
	 * 扩展时这一格的各组 (Group): parentRows 里的行 (null 或空时为 model 的全部行) 按第 column 列的值
	 * 以 getGrouper 分组. 没有 model 时没有组.
	 */
	public Iterator dataIterator(DataModel model, int column, int[] parentRows, Calculator calculator) {
		if (model == null) {
			return new ArrayList().iterator();
		}
		try {
			int[] rows = parentRows == null || parentRows.length == 0 ? IntList.range(model.getRowCount()) : parentRows;
			return Arrays.asList(grouper.group(model, column, rows, calculator)).iterator();
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return new ArrayList().iterator();
		}
	}

	public String toString() {
		return dsName + "." + columnName;
	}
}
