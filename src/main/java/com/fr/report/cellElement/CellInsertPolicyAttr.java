/*
 * Holds how a cell is filled when a row is inserted during data entry: a policy string that
 * defaults to INSERT_POLICY_NULL, plus an optional default value. The setter accepts any string,
 * and clone is shallow, so the copy shares the default value object.
 */
package com.fr.report.cellElement;

/**
 * 填报插入行时新格子的值: INSERT_POLICY_COPY 复制模板格的值, INSERT_POLICY_DEFAULT 用设定的默认值
 * (可以是公式), 其它 (INSERT_POLICY_NULL) 为空.
 */
public class CellInsertPolicyAttr implements Cloneable {

	public static final String INSERT_POLICY_NULL = "null";
	public static final String INSERT_POLICY_COPY = "copy";
	public static final String INSERT_POLICY_DEFAULT = "default";

	private String insertPolicy = INSERT_POLICY_NULL;
	private Object defaultInsertValue;

	public String getInsertPolicy() {
		return insertPolicy;
	}

	public void setInsertPolicy(String insertPolicy) {
		this.insertPolicy = insertPolicy;
	}

	public Object getDefaultInsertValue() {
		return defaultInsertValue;
	}

	public void setDefaultInsertValue(Object defaultInsertValue) {
		this.defaultInsertValue = defaultInsertValue;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
