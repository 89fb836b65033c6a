/*
 * Row-and-column access to a table data result. release frees what the model holds, and each
 * accessor may throw the unchecked TableDataException.
 */
package com.fr.data;

/**
 * 表数据取出的一组行: 行列从0起.
 */
public interface DataModel {

	int getRowCount() throws TableDataException;

	int getColumnCount() throws TableDataException;

	String getColumnName(int column) throws TableDataException;

	Object getValueAt(int row, int column) throws TableDataException;

	/**
	 * 找不到这个列名 (不分大小写) 时为 -1.
	 */
	int getColumnIndex(String name) throws TableDataException;

	boolean hasRow(int row) throws TableDataException;

	void release() throws Exception;
}
