/*
 * Reads and writes objects in the schedule data source, using the ObjectMapper that each class
 * exposes as its public static OBJECT_MAPPER field. Each public operation opens its own connection
 * from ConnectionProvider and closes it before returning. The mapper supplies the SQL text, and
 * query turns each row back into an object through the same mapper. Failures are logged rather
 * than thrown, so callers only see an empty list, null, false or no effect.
 */
package com.fr.schedule.dao;

import com.fr.base.FRContext;
import com.fr.base.ReflectionUtils;
import com.fr.web.core.admin.ConnectionProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 按各类的 OBJECT_MAPPER 在定时调度的数据源中存取对象.
 */
public class JdbcDaoManager {

	/**
	 * Reads the static field reflectively; a class without a public OBJECT_MAPPER gets an
	 * IllegalArgumentException naming the class.
	 */
	private static ObjectMapper mapper(Class cls) {
		try {
			return (ObjectMapper) cls.getField("OBJECT_MAPPER").get(null);
		} catch (Exception e) {
			throw new IllegalArgumentException("No OBJECT_MAPPER in " + cls.getName(), e);
		}
	}

	private static Connection connect() throws Exception {
		return ConnectionProvider.getDatabaseConnection().createConnection();
	}

	public Object load(Class cls, long id) {
		// The id is passed to createLoadSQL and also bound as the statement's first parameter;
		// with no matching row the result is null.
		List list = query(cls, mapper(cls).createLoadSQL(id), Long.valueOf(id));
		return list.isEmpty() ? null : list.get(0);
	}

	public List list(Class cls) {
		return query(cls, mapper(cls).createSelectAllSQL());
	}

	public List listByFieldValue(Class cls, String fieldName, String value) {
		return listByFieldValue(cls, fieldName, value, "=");
	}

	public List listByFieldValue(Class cls, String fieldName, String value, String compareType) {
		// value is bound as the first parameter; compareType goes to the mapper unchanged, for
		// example "=" from the shorter overload.
		return query(cls, mapper(cls).createSQLByFiledValue(fieldName, value, compareType), value);
	}

	/**
	 * id 小于0时插入并取得新的id, 否则更新, 没有那行时以此id插入.
	 */
	public synchronized boolean saveOrUpdate(Object obj) {
		ObjectMapper mapper = mapper(obj.getClass());
		try {
			Connection conn = connect();
			try {
				// The private id field picks the path: -1 skips the update and inserts, while 7
				// tries an update first.
				long id = ((Number) ReflectionUtils.getPrivateFieldValue(obj, "id")).longValue();
				if (id >= 0 && mapper.createUpdate(obj).execute(conn) > 0) {
					return true;
				}
				mapper.createInsert(obj, true).execute(conn);
				if (id < 0) {
					Statement st = conn.createStatement();
					// The new id is taken as the largest id in the table after the insert and
					// written back into the object, so the next save of the same object takes the
					// update path.
					ResultSet rs = st.executeQuery("SELECT MAX(id) FROM " + mapper.getTableName());
					rs.next();
					ReflectionUtils.setPrivateFieldValue(obj, "id", Long.valueOf(rs.getLong(1)));
					st.close();
				}
				return true;
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			// Any failure, including a missing or non-numeric id field, is logged and reported as
			// false instead of thrown.
			FRContext.getLogger().error(e.getMessage(), e);
			return false;
		}
	}

	public void delete(Object obj) {
		execute(mapper(obj.getClass()).deleteByObject(obj));
	}

	public void deleteById(Class cls, long id) {
		execute(mapper(cls).createDeleteByIdSQL(id));
	}

	public void deleteByTableMap(Class cls, Map map) {
		execute(mapper(cls).createDeleteByMap(map));
	}

	/**
	 * Runs one statement on a fresh connection; errors are only logged, so the delete methods give
	 * the caller no sign of failure.
	 */
	private void execute(String sql) {
		try {
			Connection conn = connect();
			try {
				Statement st = conn.createStatement();
				st.executeUpdate(sql);
				st.close();
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
	}

	/**
	 * values 依次绑定到 sql 里的参数.
	 */
	private List query(Class cls, String sql, Object... values) {
		List list = new ArrayList();
		try {
			Connection conn = connect();
			try {
				PreparedStatement st = conn.prepareStatement(sql);
				for (int i = 0; i < values.length; i++) {
					// JDBC parameters are numbered from 1, hence i + 1.
					st.setObject(i + 1, values[i]);
				}
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					// extractResultSet builds an instance of cls from the current row; the mapper
					// is looked up again for each row.
					list.add(mapper(cls).extractResultSet(rs, cls));
				}
				st.close();
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			// On failure the rows read so far are still returned, possibly none.
			FRContext.getLogger().error(e.getMessage(), e);
		}
		return list;
	}
}
