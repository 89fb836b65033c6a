package com.fr.data.core.db.dialect;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 由连接的数据库产品名得到方言.
 */
public class DialectFactory {

	private static final String DELEGATE = "com.fr.third.org.quartz.impl.jdbcjobstore.";

	private DialectFactory() {
	}

	public static Dialect generateDialect(Connection conn) throws SQLException {
		String name = conn.getMetaData().getDatabaseProductName().toLowerCase();
		if (name.contains("oracle")) {
			return new Dialect(DELEGATE + "oracle.OracleDelegate");
		} else if (name.contains("postgres")) {
			return new Dialect(DELEGATE + "PostgreSQLDelegate");
		} else if (name.contains("microsoft")) {
			return new Dialect(DELEGATE + "MSSQLDelegate");
		} else if (name.contains("hsql")) {
			return new Dialect(DELEGATE + "HSQLDBDelegate");
		}
		return new Dialect(DELEGATE + "StdJDBCDelegate");
	}
}
