/*
 * Stores a field that holds an object from another table as that object's id in the column.
 * Writing saves the object first through the shared JdbcDaoManager, reading loads it by id as
 * fieldClass, and deleting removes it too.
 */
package com.fr.schedule.dao;

import com.fr.base.ReflectionUtils;
import com.fr.schedule.ScheduleContext;

/**
 * 字段是另一张表中的对象, 列中存它的id: 写入时先保存它, 读出时按id载入, 删除时一并删除.
 */
public class IdFieldMapper extends FieldMapper {

	private Class fieldClass;

	public IdFieldMapper(Class fieldClass, String fieldName, int type, String columnName) {
		super(fieldName, type, columnName);
		this.fieldClass = fieldClass;
	}

	public long field2Id(Object value) {
		if (value == null) {
			// A null field is stored as -1, the same value the persisted classes use for an
			// unsaved id.
			return -1;
		}
		ScheduleContext.getJdbcDaoManager().saveOrUpdate(value);
		// The id is read after the save, so a new object contributes the id the insert just gave
		// it.
		return ((Number) ReflectionUtils.getPrivateFieldValue(value, "id")).longValue();
	}

	public Object id2Field(long id) {
		return ScheduleContext.getJdbcDaoManager().load(fieldClass, id);
	}

	public void delete(Object value) {
		if (value != null) {
			ScheduleContext.getJdbcDaoManager().delete(value);
		}
	}
}
