/*
 * Opens JDBC connections for JDBCDatabaseConnection and keeps each one in a static map keyed by
 * URL and user. allConnectionInfo reports how many are still open per key, pruning closed ones as
 * it goes. Both methods lock the same map.
 */
package com.fr.data.pool;

import com.fr.base.StringUtils;
import com.fr.data.impl.JDBCDatabaseConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 记下为每个 URL 和用户建立的数据库连接, 以列出各自打开着的个数.
 */
public class MemoryConnection {

	private static final Map<String, List<Connection>> CONNECTIONS = new LinkedHashMap<String, List<Connection>>();

	private MemoryConnection() {
	}

	/**
	 * 加载驱动并建立一个连接.
	 */
	public static Connection create(JDBCDatabaseConnection dc) throws Exception {
		// The driver class is loaded by name only when one is given.
		if (StringUtils.isNotBlank(dc.getDriver())) {
			Class.forName(dc.getDriver());
		}
		// Opened outside the lock, which guards only the map.
		Connection conn = DriverManager.getConnection(dc.getURL(), dc.getUser(), dc.getPassword());
		synchronized (CONNECTIONS) {
			// URL "U" and user "sa" give the key "U [sa]".
			String key = dc.getURL() + " [" + dc.getUser() + "]";
			List<Connection> list = CONNECTIONS.get(key);
			if (list == null) {
				list = new ArrayList<Connection>();
				CONNECTIONS.put(key, list);
			}
			list.add(conn);
		}
		return conn;
	}

	/**
	 * 每行一个 URL 和用户: 打开着的连接数, 已关闭的连接不再记着.
	 */
	public static String[] allConnectionInfo() {
		List<String> info = new ArrayList<String>();
		synchronized (CONNECTIONS) {
			for (Iterator<Map.Entry<String, List<Connection>>> it = CONNECTIONS.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, List<Connection>> e = it.next();
				for (Iterator<Connection> ci = e.getValue().iterator(); ci.hasNext();) {
					try {
						if (ci.next().isClosed()) {
							ci.remove();
						}
					} catch (SQLException ex) {
						// A connection whose state cannot be read is dropped too.
						ci.remove();
					}
				}
				if (e.getValue().isEmpty()) {
					it.remove();
				} else {
					// Gives lines such as "U [sa]: 2 open"; keys left with no open connections are
					// removed rather than listed.
					info.add(e.getKey() + ": " + e.getValue().size() + " open");
				}
			}
		}
		return info.toArray(new String[info.size()]);
	}
}
