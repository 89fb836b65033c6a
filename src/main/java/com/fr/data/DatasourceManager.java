/*
 * Keeps named database connections in insertion order. They are stored as one JSON object under
 * the 'connections' property of datasource.properties. readProperties replaces the whole map with
 * JDBC connections built from that JSON. writeProperties serialises the map back into the same
 * property.
 */
package com.fr.data;

import com.fr.base.EnvResource;
import com.fr.base.core.json.JSONObject;
import com.fr.data.impl.Connection;
import com.fr.data.impl.JDBCDatabaseConnection;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 服务器的数据连接, 按名字.
 */
public class DatasourceManager implements EnvResource {

	private final Map<String, Connection> connections = new LinkedHashMap<String, Connection>();

	public String fileName() {
		return "datasource.properties";
	}

	public Iterator getConnectionNameIterator() {
		return connections.keySet().iterator();
	}

	public Connection getConnection(String name) {
		return connections.get(name);
	}

	public void putConnection(String name, Connection connection) {
		connections.put(name, connection);
	}

	public void readProperties(Properties p) {
		// Clearing first means a read replaces the previous connections rather than merging with
		// them. A missing property yields an empty map through the '{}' default.
		connections.clear();
		JSONObject all = new JSONObject(p.getProperty("connections", "{}"));
		for (String name : all.keySet()) {
			JSONObject jo = all.getJSONObject(name);
			JDBCDatabaseConnection c = new JDBCDatabaseConnection();
			c.setDriver(jo.optString("driver", null));
			c.setURL(jo.optString("url", null));
			c.setUser(jo.optString("user", null));
			c.setPassword(jo.optString("password", null));
			connections.put(name, c);
		}
	}

	public void writeProperties(Properties p) {
		JSONObject all = new JSONObject();
		for (Map.Entry<String, Connection> e : connections.entrySet()) {
			// Only JDBC connections are written. Any other Connection type put into the map is
			// left out of the saved property, so it does not survive a write followed by a read.
			if (e.getValue() instanceof JDBCDatabaseConnection) {
				JDBCDatabaseConnection c = (JDBCDatabaseConnection) e.getValue();
				all.put(e.getKey(), new JSONObject().put("driver", c.getDriver()).put("url", c.getURL())
						.put("user", c.getUser()).put("password", c.getPassword()));
			}
		}
		p.setProperty("connections", all.toString());
	}
}
