/*
 * Collects ANDed column comparisons for a WHERE clause, each bound as a parameter. The compare
 * code indexes COMPARES, so only 0 to 3 are accepted.
 */
package com.fr.data.core.db.dml;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * WHERE 条件, 值以参数传入. 比较方式: 0 =, 1 <>, 2 >, 3 <.
 */
public class Where {

	private static final String[] COMPARES = {"=", "<>", ">", "<"};

	private List names = new ArrayList();
	private List compares = new ArrayList();
	private List types = new ArrayList();
	private List values = new ArrayList();

	public void addColumn(String name, int type, int compare, Object value) {
		names.add(name);
		types.add(Integer.valueOf(type));
		compares.add(COMPARES[compare]);
		values.add(value);
	}

	String toSQL() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.size(); i++) {
			// Conditions a (=) and b (>) give ' WHERE a=? AND b>?'. With no conditions the clause
			// is empty.
			sb.append(i == 0 ? " WHERE " : " AND ").append(names.get(i)).append(compares.get(i)).append('?');
		}
		return sb.toString();
	}

	int setValues(PreparedStatement ps, int index) throws SQLException {
		return Insert.setValues(ps, index, types, values);
	}
}
