/*
 * Default database dialect, naming Quartz's standard JDBC delegate class.
 */
package com.fr.data.core.db.dialect;

/**
 * 数据库方言: 定时调度的Quartz任务存储用哪个委托类.
 */
public class Dialect {

	public String quartzDelegateClass() {
		return "org.quartz.impl.jdbcjobstore.StdJDBCDelegate";
	}
}
