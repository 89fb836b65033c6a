/*
 * Builds the JDBC settings for the schedule database from system properties. When they are not
 * set, it falls back to an embedded H2 file under the environment path with a built-in driver and
 * user.
 */
package com.fr.web.core.admin;

import com.fr.base.FRContext;
import com.fr.base.StringUtils;
import com.fr.data.impl.JDBCDatabaseConnection;
import com.fr.schedule.exception.NoSourceException;

import java.io.File;

/**
 * 定时调度的数据源, 由系统属性 schedule.db.url, schedule.db.driver, schedule.db.user, schedule.db.password 给出;
 * 缺省是环境目录下 schedule/ 里内嵌的 H2 数据库. URL 设为空时没有数据源.
 */
public class ConnectionProvider {

	private ConnectionProvider() {
	}

	public static JDBCDatabaseConnection getDatabaseConnection() throws NoSourceException {
		String url = System.getProperty("schedule.db.url",
				"jdbc:h2:" + new File(FRContext.getCurrentEnv().getPath(), "schedule/frschedule").getAbsolutePath());
		// Only a URL property explicitly set to blank reaches here, because the default URL is
		// never blank.
		if (StringUtils.isBlank(url)) {
			throw new NoSourceException("No schedule data source.");
		}
		return new JDBCDatabaseConnection(System.getProperty("schedule.db.driver", "org.h2.Driver"), url,
				System.getProperty("schedule.db.user", "sa"), System.getProperty("schedule.db.password", ""));
	}
}
