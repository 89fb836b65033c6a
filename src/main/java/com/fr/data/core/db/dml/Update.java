/*
 * Builds and runs one UPDATE. Each SET column is bound as a parameter, followed by the clause from
 * a Where whose placeholders are numbered after the SET values.
 */
package com.fr.data.core.db.dml;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * UPDATE 语句, 值以参数传入.
 */
public class Update {

	private Table table;
	private List names = new ArrayList();
	private List types = new ArrayList();
	private List values = new ArrayList();
	/**
	 * Defaults to an empty Where, which adds no clause. Without setWhere, the statement applies to
	 * every row of the table.
	 */
	private Where where = new Where();

	public Update(Table table) {
		this.table = table;
	}

	public void addColumn(String name, int type, Object value) {
		names.add(name);
		types.add(Integer.valueOf(type));
		values.add(value);
	}

	public void setWhere(Where where) {
		this.where = where;
	}

	public int execute(Connection conn) throws SQLException {
		StringBuffer sb = new StringBuffer("UPDATE ").append(table.getName()).append(" SET ");
		for (int i = 0; i < names.size(); i++) {
			sb.append(i == 0 ? "" : ", ").append(names.get(i)).append("=?");
		}
		// SET placeholders come before WHERE ones, so SET values bind from index 1 and WHERE
		// values from the index returned after them.
		PreparedStatement ps = conn.prepareStatement(sb.append(where.toSQL()).toString());
		try {
			where.setValues(ps, Insert.setValues(ps, 1, types, values));
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
