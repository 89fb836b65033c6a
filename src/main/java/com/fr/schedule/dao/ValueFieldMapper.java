/*
 * Base for field mappers whose subclasses convert a field's value to its column value and back.
 */
package com.fr.schedule.dao;

/**
 * 字段与列的值要转换时用.
 */
public abstract class ValueFieldMapper extends FieldMapper {

	public ValueFieldMapper(String fieldName, int type, String columnName) {
		super(fieldName, type, columnName);
	}

	public abstract Object field2Value(Object field);

	public abstract Object value2Field(Object value);
}
