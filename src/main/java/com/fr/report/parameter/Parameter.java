/*
 * A mutable name/value pair; clone is shallow, so a Formula value is shared with the copy.
 */
package com.fr.report.parameter;

/**
 * 一个参数: 名字与值. 值可以是普通的值, 也可以是还要计算的公式 (Formula).
 */
public class Parameter implements Cloneable {

	private String name;
	private Object value;

	public Parameter() {
	}

	public Parameter(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String toString() {
		// Null parts print literally: a parameter named "x" with a null value prints "x=null".
		return name + "=" + value;
	}
}
