package com.fr.data.impl;

/**
 * 数据连接.
 */
public abstract class Connection {

	/**
	 * 建立一个数据库连接, 用完由调用者关闭.
	 */
	public abstract java.sql.Connection createConnection() throws Exception;
}
