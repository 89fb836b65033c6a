/*
 * Creates and drops the platform's tables on a given connection from one static list of table
 * names and column definitions. Each column list starts with a BIGINT primary key id. Statements
 * use IF NOT EXISTS and IF EXISTS, so repeated calls do not fail on tables already present or
 * absent where the database accepts that syntax. Each statement runs on its own, so a failure is
 * logged and the remaining statements still run.
 */
package com.fr.web.platform.tables;

import com.fr.base.FRContext;

import java.sql.Connection;
import java.sql.Statement;

/**
 * 平台的表: 模板入口, 定时任务和它们的输出, 打印偏移.
 */
public class PlatTables {

	/**
	 * Put in front of every column list; it ends with a comma and space so the table's own columns
	 * follow directly.
	 */
	private static final String ID = "id BIGINT PRIMARY KEY, ";
	/**
	 * No foreign keys are declared, so the order of statements does not depend on references
	 * between tables.
	 */
	private static final String[][] TABLES = {
			{"fr_reportlet_entry", ID + "reportletPath VARCHAR(1024), displayName VARCHAR(255)"},
			{"fr_schedule_task", ID + "name VARCHAR(255), reportletId BIGINT, jobType VARCHAR(20), cron VARCHAR(120), parameters VARCHAR(4000), outputId BIGINT"},
			{"fr_schedule_output", ID + "folder VARCHAR(1024), formats VARCHAR(255), actionListId BIGINT"},
			{"fr_schedule_actionlist", ID + "emailId BIGINT, ftpId BIGINT, printId BIGINT, classId BIGINT"},
			{"fr_schedule_email", ID + "toAddress VARCHAR(1024), ccAddress VARCHAR(1024), bccAddress VARCHAR(1024), subject VARCHAR(1024), bodyContent VARCHAR(4000)"},
			{"fr_schedule_ftp", ID + "serverAddress VARCHAR(255), port INTEGER, savePath VARCHAR(1024), username VARCHAR(255), password VARCHAR(255)"},
			{"fr_schedule_classaction", ID + "className VARCHAR(1024)"},
			{"fr_schedule_print", ID + "printerName VARCHAR(255)"},
			{"SET_PRINTER_OFFSET", ID + "IP VARCHAR(64), CPTNAME VARCHAR(1024), OFFSET_X VARCHAR(32), OFFSET_Y VARCHAR(32), I_SIGN VARCHAR(255)"},
			{"OFFSET_IP_RELATIVE", ID + "MOTHERID BIGINT, CHILDIP VARCHAR(64)"}};

	public void generatorModuleTables(Connection conn) {
		for (int i = 0; i < TABLES.length; i++) {
			execute(conn, "CREATE TABLE IF NOT EXISTS " + TABLES[i][0] + " (" + TABLES[i][1] + ")");
		}
	}

	public void removeModuleTables(Connection conn) {
		String[] names = new String[TABLES.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = TABLES[i][0];
		}
		dropTables(conn, names);
	}

	/**
	 * Package-private, so other code in this package can drop named tables with the same error
	 * logging for each statement.
	 */
	static void dropTables(Connection conn, String[] names) {
		for (int i = 0; i < names.length; i++) {
			execute(conn, "DROP TABLE IF EXISTS " + names[i]);
		}
	}

	private static void execute(Connection conn, String sql) {
		try {
			Statement st = conn.createStatement();
			try {
				st.execute(sql);
			} finally {
				// The statement is closed even when execute fails; the failure then reaches the
				// outer catch.
				st.close();
			}
		} catch (Exception e) {
			// Errors are logged and not thrown, so generatorModuleTables and removeModuleTables
			// return normally even when statements fail.
			FRContext.getLogger().error(e.getMessage(), e);
		}
	}
}
