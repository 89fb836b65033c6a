/*
 * Oracle dialect that names Quartz's Oracle delegate and builds a next-id subquery, which gives 1
 * on an empty table.
 */
package com.fr.data.core.db.dialect;

public class OracleDialect extends Dialect {

	public String quartzDelegateClass() {
		return "org.quartz.impl.jdbcjobstore.oracle.OracleDelegate";
	}

	/**
	 * 插入时表的下一个id: 现有最大id加一.
	 */
	public static String getOracleIncNextValue(String tableName) {
		return "(SELECT COALESCE(MAX(id), 0) + 1 FROM " + tableName + ")";
	}
}
