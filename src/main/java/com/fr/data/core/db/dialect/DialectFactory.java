/*
 * Picks OracleDialect when the connection's database product name contains 'oracle' in any case,
 * and the default Dialect otherwise.
 */
package com.fr.data.core.db.dialect;

import java.sql.Connection;
import java.sql.SQLException;

public class DialectFactory {

	private DialectFactory() {
	}

	public static Dialect generateDialect(Connection conn) throws SQLException {
		String product = conn.getMetaData().getDatabaseProductName().toLowerCase();
		return product.indexOf("oracle") >= 0 ? new OracleDialect() : new Dialect();
	}
}
