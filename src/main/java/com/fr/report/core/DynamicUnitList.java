/*
 * Stores row heights or column widths as a sparse, growing array whose unset or null slots read as
 * the default, and sums ranges in FU units.
 */
package com.fr.report.core;

import com.fr.base.unit.FU;
import com.fr.base.unit.UNIT;

/**
 * 一列列宽或一行行高: 没有设过的位置取默认值, 设值时按需变长.
 */
public class DynamicUnitList implements Cloneable {

	private UNIT defaultValue;
	/**
	 * 为 null 的位置取默认值.
	 */
	private UNIT[] values = new UNIT[0];
	private int size = 0;

	public DynamicUnitList(UNIT defaultValue) {
		// A null default becomes UNIT.ZERO, so get never returns null.
		this.defaultValue = defaultValue == null ? UNIT.ZERO : defaultValue;
	}

	public UNIT getDefaultValue() {
		return defaultValue;
	}

	/**
	 * 设过值的个数 (最后一个设过的位置加一).
	 */
	public int size() {
		return size;
	}

	public UNIT get(int index) {
		if (index < 0 || index >= size || values[index] == null) {
			return defaultValue;
		}
		return values[index];
	}

	public void set(int index, UNIT value) {
		// Negative indexes are ignored. Setting null still grows size, but that slot then reads as
		// the default.
		if (index < 0) {
			return;
		}
		ensureCapacity(index + 1);
		values[index] = value;
		size = Math.max(size, index + 1);
	}

	/**
	 * 在 index 处插入一个默认值, 原来 index 及以后的都后移一位.
	 */
	public void insert(int index) {
		// An index equal to size is ignored, so insert cannot append; with 10, 20, 30, insert(1)
		// gives 10, default, 20, 30.
		if (index < 0 || index >= size) {
			return;
		}
		ensureCapacity(size + 1);
		System.arraycopy(values, index, values, index + 1, size - index);
		values[index] = null;
		size++;
	}

	/**
	 * [from, to) 之和; from 大于 to 时为 [to, from) 之和的相反数. 例: 宽 10, 20, 30 时 (1, 3) 为 50.
	 */
	public UNIT getRangeValue(int from, int to) {
		if (from > to) {
			return FU.getInstance(-getRangeValue(to, from).toFU());
		}
		long sum = 0;
		for (int i = from; i < to; i++) {
			// Positions outside the set range, negative ones included, add the default value.
			sum += get(i).toFU();
		}
		return FU.getInstance(sum);
	}

	/**
	 * [0, to) 之和.
	 */
	public UNIT getRangeValueFromZero(int to) {
		return getRangeValue(0, to);
	}

	public Object clone() throws CloneNotSupportedException {
		DynamicUnitList cloned = (DynamicUnitList) super.clone();
		cloned.values = values.clone();
		return cloned;
	}

	private void ensureCapacity(int capacity) {
		if (values.length < capacity) {
			// Growth is at least twice the old length plus four, so the first set on an empty list
			// allocates four slots.
			UNIT[] newValues = new UNIT[Math.max(capacity, values.length * 2 + 4)];
			System.arraycopy(values, 0, newValues, 0, size);
			values = newValues;
		}
	}
}
