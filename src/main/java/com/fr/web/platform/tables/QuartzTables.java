/*
 * Creates the Quartz job-store tables on a JDBC connection when they are missing, and drops them
 * on request. generatorModuleTables checks whether QRTZ_JOB_DETAILS exists. If it does not, it
 * picks the table script shipped with the Quartz library that matches the database product, blanks
 * the comment lines, splits the text on semicolons and executes each remaining statement. Failures
 * are logged, not thrown. removeModuleTables passes the fixed table list to PlatTables.dropTables.
 */
package com.fr.web.platform.tables;

import com.fr.base.FRContext;

import org.quartz.Scheduler;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Quartz 任务存储的 QRTZ_ 表, 建表语句取自 Quartz 包中对应数据库的脚本.
 */
public class QuartzTables {

	/**
	 * Tables that refer to QRTZ_TRIGGERS are listed before it, and QRTZ_TRIGGERS before
	 * QRTZ_JOB_DETAILS, which matters if the tables are dropped in array order.
	 */
	private static final String[] TABLES = {"QRTZ_FIRED_TRIGGERS", "QRTZ_PAUSED_TRIGGER_GRPS", "QRTZ_SCHEDULER_STATE",
			"QRTZ_LOCKS", "QRTZ_SIMPLE_TRIGGERS", "QRTZ_SIMPROP_TRIGGERS", "QRTZ_CRON_TRIGGERS", "QRTZ_BLOB_TRIGGERS",
			"QRTZ_TRIGGERS", "QRTZ_JOB_DETAILS", "QRTZ_CALENDARS"};

	public void generatorModuleTables(Connection conn) {
		try {
			// Only QRTZ_JOB_DETAILS is probed: if it exists, the whole set is taken as present and
			// nothing is created.
			ResultSet rs = conn.getMetaData().getTables(null, null, "QRTZ_JOB_DETAILS", null);
			boolean exists = rs.next();
			rs.close();
			if (exists) {
				return;
			}
			String product = conn.getMetaData().getDatabaseProductName().toLowerCase();
			// Matching is by substring of the lowercased product name, tried in the order h2,
			// postgres, mysql, oracle. For example, "PostgreSQL" becomes "postgresql" and selects
			// tables_postgres.sql, while an unmatched product falls back to the h2 script.
			String script = product.indexOf("h2") >= 0 ? "h2" : product.indexOf("postgres") >= 0 ? "postgres"
					: product.indexOf("mysql") >= 0 ? "mysql_innodb" : product.indexOf("oracle") >= 0 ? "oracle" : "h2";
			InputStream in = Scheduler.class.getResourceAsStream("/org/quartz/impl/jdbcjobstore/tables_" + script + ".sql");
			String text = new String(in.readAllBytes(), "UTF-8");
			in.close();
			Statement st = conn.createStatement();
			try {
				// The (?m) flag makes ^ and $ match at each line, so whole lines starting with --
				// or # are blanked before splitting. Otherwise a semicolon inside a comment would
				// cut a statement in two.
				String[] sqls = text.replaceAll("(?m)^\\s*(--|#).*$", "").split(";");
				for (int i = 0; i < sqls.length; i++) {
					String sql = sqls[i].trim();
					// Blank pieces, such as the text after the final semicolon, and bare COMMIT
					// lines from the script are skipped.
					if (sql.length() > 0 && !sql.equalsIgnoreCase("commit")) {
						st.execute(sql);
					}
				}
			} finally {
				st.close();
			}
		} catch (Exception e) {
			// Errors from reading the script or executing a statement are only logged, so the
			// caller gets no signal that creation failed.
			FRContext.getLogger().error(e.getMessage(), e);
		}
	}

	public void removeModuleTables(Connection conn) {
		PlatTables.dropTables(conn, TABLES);
	}
}
