/*
 * Pairs a group value with data set row numbers. A null array becomes empty, so getArray never
 * returns null, but a given array is stored as it is, not copied.
 */
package com.fr.report.cellElement.core;

/**
 * 数据列分组的一组: 组的值与这一组的各行 (数据集里的行号, 从0起).
 */
public class Group {

	private Object value;
	private int[] array;

	public Group(Object value, int[] array) {
		this.value = value;
		this.array = array == null ? new int[0] : array;
	}

	public Object getValue() {
		return value;
	}

	public int[] getArray() {
		return array;
	}

	public String toString() {
		return value + "(" + array.length + " rows)";
	}
}
