/*
 * An ordered list of formula values that can only grow; toList hands out a copy.
 */
package com.fr.report.script.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 公式里的一列值 (区域引用, 扩展出的多个单元格的值).
 */
public class FArray {

	private final List list = new ArrayList();

	public FArray() {
	}

	public FArray(List values) {
		// The source elements are copied in, so later changes to that list do not reach this
		// array.
		list.addAll(values);
	}

	public FArray(Object[] values) {
		for (int i = 0; i < values.length; i++) {
			list.add(values[i]);
		}
	}

	public void add(Object value) {
		list.add(value);
	}

	public int length() {
		return list.size();
	}

	public Object elementAt(int i) {
		return list.get(i);
	}

	/**
	 * 各元素 (复制出的列表, 改它不改这个数组).
	 */
	public List toList() {
		// A copy, so callers cannot add to or remove from this array through it.
		return new ArrayList(list);
	}

	public String toString() {
		return list.toString();
	}
}
