/*
 * Maps a data object's private fields to one database table through an array of FieldMapper
 * entries, each pairing a field name with a column name and an SQL type. The create methods turn
 * that mapping into plain SQL strings or Insert/Update builders, reading field values by
 * reflection. extractResultSet goes the other way and fills a new instance from the current row.
 * IdFieldMapper and ValueFieldMapper entries convert values in both directions (field2Id/id2Field,
 * field2Value/value2Field). Column order in every generated statement follows the fieldMappers
 * array.
 */
package com.fr.schedule.dao;

import com.fr.base.ReflectionUtils;
import com.fr.data.core.db.dialect.OracleDialect;
import com.fr.data.core.db.dml.Insert;
import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.dml.Update;
import com.fr.data.core.db.dml.Where;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ObjectMapper {
	private String tableName;
	/**
	 * Stored as given; its order fixes the column order of SELECT lists, inserts and updates.
	 */
	private FieldMapper[] fieldMappers;

	public ObjectMapper(String tableName, FieldMapper[] fieldMappers) {
		this.setTableName(tableName);
		this.setFieldMappers(fieldMappers);
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setFieldMappers(FieldMapper[] fieldMappers) {
		this.fieldMappers = fieldMappers;
	}

	public FieldMapper[] getFieldMappers() {
		return fieldMappers;
	}

	/**
	 * Joins all mapped columns with commas, then adds the table, e.g. columns id and IP on table T
	 * give "SELECT id, IP FROM T".
	 */
	public String createSelectAllSQL() {
		StringBuffer buf = new StringBuffer();
		buf.append("SELECT ");
		for (int i = 0; i < fieldMappers.length; i++) {
			buf.append(fieldMappers[i].getColumnName());
			// The last column is followed by a space instead of a comma so that it does not run
			// into FROM.
			if (i == fieldMappers.length - 1) {
				buf.append(' ');
			} else {
				buf.append(", ");
			}
		}
		buf.append("FROM ");
		buf.append(getTableName());
		return buf.toString();
	}

	public String createDeleteAllSQL() {
		StringBuffer buf = new StringBuffer();
		buf.append("DELETE FROM ");
		buf.append(getTableName());
		return buf.toString();
	}

	/**
	 * Uses the literal column name id rather than a mapper lookup, e.g. id 7 on table T gives
	 * "DELETE FROM T WHERE id=7".
	 */
	public String createDeleteByIdSQL(long id) {
		StringBuffer buf = new StringBuffer();
		buf.append(createDeleteAllSQL());
		buf.append(" WHERE id=");
		buf.append(id);
		return buf.toString();
	}

	/**
	 * Each entry becomes key='value', with the key used directly as a column name; a counter
	 * detects the last entry so that AND goes only between conditions. For example, {IP=1.2} on
	 * table T gives "DELETE FROM T WHERE IP='1.2' ". Condition order follows the map's iteration
	 * order.
	 */
	public String createDeleteByMap(Map deleteCondtionMap) {
		StringBuffer buf = new StringBuffer();
		buf.append(new StringBuffer().append(createDeleteAllSQL()).append(" WHERE ").toString());
		int i = 0;
		for(Iterator it = deleteCondtionMap.entrySet().iterator(); it.hasNext();){
			Map.Entry entry = (Map.Entry)it.next();
			buf.append(new StringBuffer().append(entry.getKey().toString()).append("=\'").toString());
			// single quotes in the value are doubled so it stays inside the SQL literal
			buf.append(new StringBuffer().append(entry.getValue().toString().replace("'", "''")).append("\'").toString());
			i++;
			if(i == deleteCondtionMap.size()){
				buf.append(" ");
			}else{
				buf.append(" AND ");
			}
		}
		return buf.toString();
	}

	/**
	 * Before building the SQL, each IdFieldMapper gets the object's value for its field through
	 * its delete method. The object's id field must hold a Number. The returned statement is only
	 * built here; the caller runs it.
	 */
	public String deleteByObject(Object obj) {
		for(int i = 0; i < fieldMappers.length; i++){
			if(fieldMappers[i] instanceof IdFieldMapper){
				Object value = ReflectionUtils.getPrivateFieldValue(obj, fieldMappers[i].getFieldName());
				((IdFieldMapper)fieldMappers[i]).delete(value);
			}
		}

		long id = ((Number) ReflectionUtils.getPrivateFieldValue(obj, "id")).longValue();

		return createDeleteByIdSQL(id);
	}

	/**
	 * Yields the column list plus "WHERE <column of field id>=?", so the caller must bind the id
	 * to the single parameter.
	 */
	public String createLoadSQL(long id) {
		return createSQLByFiledValue("id", new Long(id));
	}

	public String createSQLByFiledValue(String fieldName, Object value){
		return createSQLByFiledValue(fieldName, value, "=");
	}

	/**
	 * Returns an empty string for any operator that checkCompareType rejects. Otherwise it builds
	 * the same column list as createSelectAllSQL and adds a one-parameter condition, e.g. field
	 * IP, column IP and ">" give "SELECT ... FROM T WHERE IP>?".
	 */
	public String createSQLByFiledValue(String fieldName, Object value, String compareType) {
		if(!checkCompareType(compareType)){
			return "";
		}

		StringBuffer buf = new StringBuffer();
		buf.append("SELECT ");
		for (int i = 0; i < fieldMappers.length; i++) {
			buf.append(fieldMappers[i].getColumnName());
			if (i == fieldMappers.length - 1) {
				buf.append(' ');
			} else {
				buf.append(", ");
			}
		}
		buf.append("FROM ");
		buf.append(new StringBuffer().append(getTableName()).append(" ").toString());
		String columnName = findColumnNameByFieldName(fieldName);
		buf.append(new StringBuffer().append("WHERE ").append(columnName).append(compareType).toString());
		// the value is bound to this parameter by the caller
		buf.append('?');
		return buf.toString();
	}

	/**
	 * The operator is spliced into the SQL text, so only these four exact strings are accepted.
	 */
	private boolean checkCompareType(String type){
		if(type.equals("=") || type.equals("<>") || type.equals(">") || type.equals("<")) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Columns whose field value is null are left out of the insert. An id field with a negative
	 * value counts as not yet assigned: with generateId, the id column gets the sequence
	 * next-value expression from OracleDialect, and without it the column is omitted. Other values
	 * pass through the IdFieldMapper or ValueFieldMapper conversion before being added.
	 */
	public Insert createInsert(Object o, boolean generateId) {
		Insert insert = new Insert(new Table(getTableName()));

		for(int i = 0; i < fieldMappers.length; i++){
			String columnName = fieldMappers[i].getColumnName();
			int type = fieldMappers[i].getType();

			Object value = ReflectionUtils.getPrivateFieldValue(o, fieldMappers[i].getFieldName());

			// Matched by field name here, while createUpdate skips the id by column name.
			if("id".equals(fieldMappers[i].getFieldName()) && isNegative(value)){
				if(generateId){
					insert.putNameExpression("id",
									OracleDialect.getOracleIncNextValue(getTableName()));
				}
			}else if(value != null){
				if (fieldMappers[i] instanceof IdFieldMapper) {
					value = new Long(((IdFieldMapper) fieldMappers[i]).field2Id(value));
				}else if (fieldMappers[i] instanceof ValueFieldMapper) {
					value = ((ValueFieldMapper) fieldMappers[i]).field2Value(value);
				}
				insert.addColumn(columnName, type, value);
			}
		}

		return insert;
	}

	/**
	 * Handles Long, Integer and numeric String values; any other type, including null, counts as
	 * not negative. A String that is not a whole number makes Long.valueOf throw
	 * NumberFormatException.
	 */
	private static boolean isNegative(Object value) {
		if (value instanceof Long) {
			return ((Long) value).longValue() < 0;
		} else if (value instanceof Integer) {
			return ((Integer) value).intValue() < 0;
		} else if (value instanceof String) {
			return Long.valueOf((String) value).longValue() < 0;
		}
		return false;
	}

	/**
	 * Unlike createInsert, every non-id column is set, null values included, after the same mapper
	 * conversions. The row is selected by the object's id field, bound as INTEGER.
	 */
	public Update createUpdate(Object o) {
		Update update = new Update(new Table(getTableName()));

		for(int i = 0; i < fieldMappers.length; i++){
			if("id".equals(fieldMappers[i].getColumnName())){
				continue;
			}
			Object value = ReflectionUtils.getPrivateFieldValue(o, fieldMappers[i].getFieldName());

			if (fieldMappers[i] instanceof IdFieldMapper) {
				value = new Long(((IdFieldMapper) fieldMappers[i]).field2Id(value));
			}else if (fieldMappers[i] instanceof ValueFieldMapper) {
				value = ((ValueFieldMapper) fieldMappers[i]).field2Value(value);
			}

			update.addColumn(fieldMappers[i].getColumnName(), fieldMappers[i].getType(), value);
		}

		Where where = new Where();
		where.addColumn("id", Types.INTEGER, 0, ReflectionUtils.getPrivateFieldValue(o, "id"));
		update.setWhere(where);

		return update;
	}

	/**
	 * The class needs an accessible no-argument constructor for newInstance. Values are read by
	 * column name from the row the cursor is currently on, so the caller must have positioned it
	 * first. VARCHAR columns use getString and all others use getObject. A null result leaves the
	 * field at its default value.
	 */
	public Object extractResultSet(ResultSet resultSet, Class dataObject2Class) throws Exception{
		Object data = dataObject2Class.newInstance();
		for (int i = 0; i < fieldMappers.length; i++) {
			Object value = null;
			
			if (fieldMappers[i].getType() == Types.VARCHAR) {
				value = resultSet.getString(fieldMappers[i].getColumnName());
			} else {
				value = resultSet.getObject(fieldMappers[i].getColumnName());
			}
			
			// Id mappers convert only non-null values, read as a Number; value mappers receive the
			// value even when it is null.
			if (fieldMappers[i] instanceof IdFieldMapper && value != null) {
				value = ((IdFieldMapper) fieldMappers[i]).id2Field(((Number)value).longValue());
			} else if (fieldMappers[i] instanceof ValueFieldMapper) {
				value = ((ValueFieldMapper) fieldMappers[i]).value2Field(value);
			}
			
			if (value != null) {
				// Runs after mapper conversion. An integer-typed column returned as BigDecimal
				// (for example 42) is stored as Long 42.
				if (value instanceof BigDecimal && (fieldMappers[i].getType() == Types.BIGINT || fieldMappers[i].getType() == Types.INTEGER)) {
					value = new Long(((BigDecimal) value).longValue());
				}
				ReflectionUtils.setPrivateFieldValue(data, fieldMappers[i].getFieldName(), value);
			}
		}

		return data;
	}

	/**
	 * The first mapper with a matching field name wins; the result is null when none matches.
	 */
	private String findColumnNameByFieldName(String fieldName){
		for(int i = 0; i < fieldMappers.length; i ++){
			if(fieldName.equals(fieldMappers[i].getFieldName())){
				return fieldMappers[i].getColumnName();
			}
		}
		return null;
	}

	/**
	 * Prints a delete statement for a sample table. The second I_SIGN put replaces the first, so
	 * the map holds three conditions, in HashMap iteration order.
	 */
	static class test{
		public static void main(String[] args) {
			Map map = new HashMap();
			map.put("IP", "127.0.0.1");
			map.put("CPTNAME", "123");
			map.put("I_SIGN", "ALL");
			map.put("I_SIGN", "ALL");

			ObjectMapper objectMapper = new ObjectMapper(
								"SET_PRINTER_OFFSET",
								new FieldMapper[]{
										new FieldMapper("id", Types.INTEGER, "id"),
										new FieldMapper("IP", Types.VARCHAR, "IP"),
										new FieldMapper("CPTNAME", Types.VARCHAR, "CPTNAME"),
										new FieldMapper("OFFSET_X", Types.VARCHAR, "OFFSET_X"),
										new FieldMapper("OFFSET_Y", Types.VARCHAR, "OFFSET_Y"),
										new FieldMapper("I_SIGN", Types.VARCHAR, "I_SIGN")
								});
			System.out.println(objectMapper.createDeleteByMap(map));
		}
	}
}
