/*
 * Runs a parameterised query lazily and reads its rows into memory in layers. The first call that
 * needs data opens a JDBC connection from the configured Connection. It prepares the SQL with each
 * ${name} turned into a placeholder, binds parameter values by name and reads the column labels.
 * loadTo then pulls rows until the layer holding the requested row is complete. When the result
 * set is exhausted, fails or is released, finished is set and the JDBC resources are closed. After
 * that, only the rows already read are available.
 */
package com.fr.data.impl;

import com.fr.base.FRContext;
import com.fr.data.DataModel;
import com.fr.data.TableDataException;
import com.fr.report.parameter.Parameter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 边用边取的数据库查询结果: 查询在第一次用到时执行, 行按需要一层一层 (每层 LAYER_SIZE 行)
 * 从结果集里读出, 读过的留在内存里. 查询里的 ${name} 换成 ? 并以同名参数 (不分大小写) 的值传入,
 * 没有这个参数时传 null.
 */
public abstract class AbstractDBDataModel implements DataModel {

	protected static final int LAYER_SIZE = 500;
	/**
	 * Matches ${name} where the name is word characters only. Group 1 is the name without the
	 * braces.
	 */
	private static final Pattern PARAMETER = Pattern.compile("\\$\\{(\\w+)\\}");

	private Connection database;
	private String sql;
	private Parameter[] parameters;

	private java.sql.Connection connection;
	private PreparedStatement statement;
	private ResultSet resultSet;
	private String[] columnNames;
	protected List rows = new ArrayList();
	/**
	 * 结果集已读完 (或已放掉).
	 */
	private boolean finished = false;

	protected AbstractDBDataModel(Connection database, String sql, Parameter[] parameters) {
		this.database = database;
		this.sql = sql;
		this.parameters = parameters == null ? new Parameter[0] : parameters;
	}

	public Connection getDatabase() {
		return database;
	}

	public String getSQL() {
		return sql;
	}

	/**
	 * 把 ${name} 换成 ?, 按出现的顺序把参数名放进 names.
	 */
	protected static String toPreparedSQL(String sql, List names) {
		// For example, 'a = ${Id} and b = ${id}' becomes 'a = ? and b = ?' with names [Id, id]:
		// one entry per occurrence, even for repeats.
		Matcher m = PARAMETER.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			names.add(m.group(1));
			m.appendReplacement(sb, "?");
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 按参数名给 statement 传值.
	 */
	protected void bindParameters(PreparedStatement ps, List names, Parameter[] extra) throws SQLException {
		for (int i = 0; i < names.size(); i++) {
			ps.setObject(i + 1, parameterValue((String) names.get(i), extra));
		}
	}

	private Object parameterValue(String name, Parameter[] extra) {
		// Extra parameters are searched before the model's own, so an extra with the same name
		// wins. A name found in neither list binds null.
		Parameter[][] all = new Parameter[][] {extra == null ? new Parameter[0] : extra, parameters};
		for (int k = 0; k < all.length; k++) {
			for (int i = 0; i < all[k].length; i++) {
				if (all[k][i] != null && name.equalsIgnoreCase(all[k][i].getName())) {
					return all[k][i].getValue();
				}
			}
		}
		return null;
	}

	/**
	 * 按 sql 与参数执行查询, 读出列名.
	 */
	private void open() throws TableDataException {
		// Returns at once when already open or finished, so an exhausted or failed query is not
		// run again.
		if (connection != null || finished) {
			return;
		}
		try {
			List names = new ArrayList();
			connection = database.createConnection();
			statement = connection.prepareStatement(toPreparedSQL(sql, names));
			bindParameters(statement, names, null);
			resultSet = statement.executeQuery();
			ResultSetMetaData md = resultSet.getMetaData();
			columnNames = new String[md.getColumnCount()];
			for (int i = 0; i < columnNames.length; i++) {
				columnNames[i] = md.getColumnLabel(i + 1);
			}
		} catch (Exception e) {
			// Setting finished after a failure stops later calls from opening the query again.
			closeQuietly();
			finished = true;
			throw new TableDataException("query failed: " + e.getMessage(), e);
		}
	}

	/**
	 * 读到第 row 行 (从0起) 所在的那一层为止; 结果集读完时放掉连接.
	 */
	protected void loadTo(int row) throws TableDataException {
		if (row < rows.size() || finished) {
			return;
		}
		open();
		try {
			while (!finished && rows.size() <= row) {
				// Rounds the target up to a layer boundary. With LAYER_SIZE 500, asking for row
				// 620 reads until 1000 rows are held, then keeps reading while isLayerEnd is
				// false. The long arithmetic keeps getRowCount's Integer.MAX_VALUE - 1 request
				// from overflowing.
				long layerEnd = ((long) row / LAYER_SIZE + 1) * LAYER_SIZE;
				while (rows.size() < layerEnd || !isLayerEnd()) {
					if (!resultSet.next()) {
						finished = true;
						closeQuietly();
						break;
					}
					Object[] values = new Object[columnNames.length];
					for (int i = 0; i < values.length; i++) {
						values[i] = resultSet.getObject(i + 1);
					}
					rows.add(values);
				}
			}
		} catch (SQLException e) {
			finished = true;
			closeQuietly();
			throw new TableDataException("reading rows failed: " + e.getMessage(), e);
		}
	}

	/**
	 * 一层已满 LAYER_SIZE 行后, 到这里为 true 时这一层才结束. 子类可让一层多读几行 (如读完一组).
	 */
	protected boolean isLayerEnd() {
		return true;
	}

	public int getRowCount() throws TableDataException {
		// Asking for the largest row forces every remaining row to be read. The count is exact,
		// but the whole result is then held in memory.
		loadTo(Integer.MAX_VALUE - 1);
		return rows.size();
	}

	public int getColumnCount() throws TableDataException {
		open();
		return columnNames == null ? 0 : columnNames.length;
	}

	public String getColumnName(int column) throws TableDataException {
		open();
		return columnNames == null || column < 0 || column >= columnNames.length ? null : columnNames[column];
	}

	public int getColumnIndex(String name) throws TableDataException {
		open();
		for (int i = 0; columnNames != null && i < columnNames.length; i++) {
			if (columnNames[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	public Object getValueAt(int row, int column) throws TableDataException {
		if (!hasRow(row)) {
			return null;
		}
		Object[] values = (Object[]) rows.get(row);
		return column < 0 || column >= values.length ? null : values[column];
	}

	public boolean hasRow(int row) throws TableDataException {
		if (row < 0) {
			return false;
		}
		loadTo(row);
		return row < rows.size();
	}

	/**
	 * 放掉连接与读出的行.
	 */
	public void release() throws Exception {
		closeQuietly();
		finished = true;
		rows.clear();
	}

	/**
	 * 倒数第 n 个 (从1起) 读出的行, 没有时为 null.
	 */
	protected Object[] lastRow(int n) {
		// With rows A, B, C read, lastRow(1) is C and lastRow(3) is A. An n above the row count
		// gives null.
		return rows.size() < n ? null : (Object[]) rows.get(rows.size() - n);
	}

	private void closeQuietly() {
		try {
			if (resultSet != null) {
				resultSet.close();
			}
			if (statement != null) {
				statement.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
		// The fields are cleared even if a close failed, so a later closeQuietly does not close
		// the same resources again.
		resultSet = null;
		statement = null;
		connection = null;
	}
}
