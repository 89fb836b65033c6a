/*
 * Builds and runs one INSERT. Bound columns become '?' placeholders, which setValues fills in
 * order. Expression columns follow them, with their SQL text placed directly in VALUES. setValues
 * is shared with Update and Where and returns the next free parameter index.
 */
package com.fr.data.core.db.dml;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * INSERT 语句: 列的值以参数传入, 名字表达式原样写入.
 */
public class Insert {

	private Table table;
	private List names = new ArrayList();
	private List types = new ArrayList();
	private List values = new ArrayList();
	private List exprNames = new ArrayList();
	private List exprs = new ArrayList();

	public Insert(Table table) {
		this.table = table;
	}

	public void addColumn(String name, int type, Object value) {
		names.add(name);
		types.add(Integer.valueOf(type));
		values.add(value);
	}

	public void putNameExpression(String name, String expression) {
		exprNames.add(name);
		exprs.add(expression);
	}

	public int execute(Connection conn) throws SQLException {
		StringBuffer cols = new StringBuffer();
		StringBuffer vals = new StringBuffer();
		// Bound columns come first, so placeholder positions match the order of values. For
		// example, bound a and b plus expression e give (a, b, e) VALUES (?, ?, expr).
		for (int i = 0; i < names.size() + exprNames.size(); i++) {
			String sep = i == 0 ? "" : ", ";
			boolean expr = i >= names.size();
			cols.append(sep).append(expr ? exprNames.get(i - names.size()) : names.get(i));
			vals.append(sep).append(expr ? exprs.get(i - names.size()) : "?");
		}
		PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table.getName() + " (" + cols + ") VALUES (" + vals + ")");
		try {
			setValues(ps, 1, types, values);
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	static int setValues(PreparedStatement ps, int index, List types, List values) throws SQLException {
		for (int i = 0; i < values.size(); i++, index++) {
			int type = ((Integer) types.get(i)).intValue();
			// Null values are bound through setNull with the column's declared java.sql.Types
			// code.
			if (values.get(i) == null) {
				ps.setNull(index, type);
			} else {
				ps.setObject(index, values.get(i), type);
			}
		}
		// The returned index is one past the last one bound, so a caller can continue binding, as
		// Update does for its WHERE values.
		return index;
	}
}
