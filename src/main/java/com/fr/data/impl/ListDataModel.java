/*
 * Wraps column names and a list of Object[] rows already in memory. It keeps the given array and
 * list rather than copying them, so later changes to them show through.
 */
package com.fr.data.impl;

import com.fr.data.DataModel;

import java.util.List;

/**
 * 已在内存里的行: 每行一个 Object[].
 */
public class ListDataModel implements DataModel {

	private final String[] columnNames;
	private final List rows;

	public ListDataModel(String[] columnNames, List rows) {
		this.columnNames = columnNames;
		this.rows = rows;
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public Object getValueAt(int row, int column) {
		Object[] r = (Object[]) rows.get(row);
		// A row shorter than the column count yields null for its missing cells.
		return column < r.length ? r[column] : null;
	}

	public int getColumnIndex(String name) {
		for (int i = 0; i < columnNames.length; i++) {
			// Ignores case and returns the first match, or -1 when no column matches.
			if (columnNames[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	public boolean hasRow(int row) {
		return row >= 0 && row < rows.size();
	}

	public void release() {
	}
}
