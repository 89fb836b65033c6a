/*
 * Holds one key and one value, both changeable through setters; clone is a shallow copy, so the
 * clone shares the value object, and toString renders key=value.
 */
package com.fr.report.core;

/**
 * 一对键与值, 如子报表的一个参数 (值可以是公式).
 */
public class KV implements Cloneable {

	private String key;
	private Object value;

	public KV() {
	}

	public KV(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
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
		return key + "=" + value;
	}
}
