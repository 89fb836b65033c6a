/*
 * Serves the rows of a paged query while holding one page at a time. A row index picks its page,
 * loadPage runs pageQuerySql with that page's offset and size, and the row is read from the held
 * page. The row count comes from a separate COUNT query and is cached. Column names come from the
 * page query's metadata.
 */
package com.fr.data.impl;

import com.fr.data.TableDataException;
import com.fr.report.parameter.Parameter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * 分页查询的结果: 每次只查出并留着一页 (rowsPerPage 行). 分页查询 pageQuerySql 里的
 * ${FR_PAGE_OFFSET} 与 ${FR_PAGE_SIZE} 传入这一页的起始行 (从0起) 与行数, 其余 ${name} 传同名参数的值.
 * 总行数用 SELECT COUNT(*) 包着原来的查询 sql 查出.
 */
public class LayerPageQueryDBDataModel extends AbstractDBDataModel {

	public static final String PAGE_OFFSET = "FR_PAGE_OFFSET";
	public static final String PAGE_SIZE = "FR_PAGE_SIZE";

	private String pageQuerySql;
	private int rowsPerPage;

	/**
	 * -1 means the rows are not counted yet; loadedPage -1 means no page is held.
	 */
	private int rowCount = -1;
	private int loadedPage = -1;
	private List pageRows = new ArrayList();
	private String[] columnNames;

	public LayerPageQueryDBDataModel(Connection database, String sql, String pageQuerySql, Parameter[] parameters, int rowsPerPage) {
		super(database, sql, parameters);
		this.pageQuerySql = pageQuerySql;
		// At least 1, so the divisions and remainders below never divide by zero.
		this.rowsPerPage = Math.max(1, rowsPerPage);
	}

	public int getRowsPerPage() {
		return rowsPerPage;
	}

	public int getRowCount() throws TableDataException {
		if (rowCount < 0) {
			List names = new ArrayList();
			String countSql = "SELECT COUNT(*) FROM (" + toPreparedSQL(getSQL(), names) + ") FR_COUNT_T";
			try (java.sql.Connection conn = getDatabase().createConnection();
					PreparedStatement ps = conn.prepareStatement(countSql)) {
				bindParameters(ps, names, null);
				try (ResultSet rs = ps.executeQuery()) {
					// An empty result counts as 0 rows.
					rowCount = rs.next() ? rs.getInt(1) : 0;
				}
			} catch (Exception e) {
				throw new TableDataException("count query failed: " + e.getMessage(), e);
			}
		}
		return rowCount;
	}

	/**
	 * 查出第 page 页 (从0起), 原来留着的那页不要了.
	 */
	private void loadPage(int page) throws TableDataException {
		// Only one page is held, so moving back and forth between two pages queries each time.
		if (page == loadedPage) {
			return;
		}
		List names = new ArrayList();
		String sql = toPreparedSQL(pageQuerySql, names);
		Parameter[] paging = new Parameter[] {
				new Parameter(PAGE_OFFSET, Integer.valueOf(page * rowsPerPage)),
				new Parameter(PAGE_SIZE, Integer.valueOf(rowsPerPage))};
		List rows = new ArrayList();
		try (java.sql.Connection conn = getDatabase().createConnection();
				PreparedStatement ps = conn.prepareStatement(sql)) {
			bindParameters(ps, names, paging);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				String[] labels = new String[md.getColumnCount()];
				for (int i = 0; i < labels.length; i++) {
					labels[i] = md.getColumnLabel(i + 1);
				}
				columnNames = labels;
				// Stops at rowsPerPage rows even if the query returns more.
				while (rs.next() && rows.size() < rowsPerPage) {
					Object[] values = new Object[labels.length];
					for (int i = 0; i < values.length; i++) {
						values[i] = rs.getObject(i + 1);
					}
					rows.add(values);
				}
			}
		} catch (Exception e) {
			throw new TableDataException("page query failed: " + e.getMessage(), e);
		}
		// The held page and its number change only after a successful query, so a failure keeps
		// the previous page.
		pageRows = rows;
		loadedPage = page;
	}

	public boolean hasRow(int row) throws TableDataException {
		if (row < 0) {
			return false;
		}
		loadPage(row / rowsPerPage);
		// With 25 rows and 10 per page, row 23 loads page 2, which holds 5 rows; 23 % 10 = 3 < 5,
		// so the row exists. Row 27 gives 7, which is not less than 5, so it does not.
		return row % rowsPerPage < pageRows.size();
	}

	public Object getValueAt(int row, int column) throws TableDataException {
		if (!hasRow(row)) {
			return null;
		}
		Object[] values = (Object[]) pageRows.get(row % rowsPerPage);
		return column < 0 || column >= values.length ? null : values[column];
	}

	public int getColumnCount() throws TableDataException {
		// Column names come only from a page query, so page 0 is loaded when no page is held.
		loadPage(loadedPage < 0 ? 0 : loadedPage);
		return columnNames.length;
	}

	public String getColumnName(int column) throws TableDataException {
		loadPage(loadedPage < 0 ? 0 : loadedPage);
		return column < 0 || column >= columnNames.length ? null : columnNames[column];
	}

	public int getColumnIndex(String name) throws TableDataException {
		loadPage(loadedPage < 0 ? 0 : loadedPage);
		for (int i = 0; i < columnNames.length; i++) {
			// Case is ignored and the first match wins.
			if (columnNames[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	public void release() throws Exception {
		super.release();
		pageRows = new ArrayList();
		// rowCount is kept, so a later getRowCount does not count again.
		loadedPage = -1;
	}
}
