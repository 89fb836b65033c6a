/*
 * Pairs one object field name with a table column and an int type code, all fixed at construction.
 */
package com.fr.schedule.dao;

/**
 * 对象的一个字段与表的一列.
 */
public class FieldMapper {

	private String fieldName;
	private int type;
	private String columnName;

	public FieldMapper(String fieldName, int type, String columnName) {
		this.fieldName = fieldName;
		this.type = type;
		this.columnName = columnName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getType() {
		return type;
	}

	public String getColumnName() {
		return columnName;
	}
}
