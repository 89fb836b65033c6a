/*
 * Growable list of primitive ints, kept in an array plus a size counter. Only the first size slots
 * are live, and the array at least doubles when it grows. Static helpers build ranges and parse
 * delimited text.
 */
package com.fr.base.core.list;

import java.util.Arrays;

/**
 * 按需变长的 int 列表 (不装箱).
 */
public class IntList {

	/**
	 * Slots at size and beyond hold stale or zero values and are never read.
	 */
	private int[] data;
	private int size = 0;

	public IntList() {
		this(16);
	}

	public IntList(int initialCapacity) {
		// Keeps at least one slot, even for a capacity of 0 or less.
		data = new int[Math.max(initialCapacity, 1)];
	}

	/**
	 * 0 到 count - 1. 例: range(3) 为 [0, 1, 2].
	 */
	public static int[] range(int count) {
		return range(0, count);
	}

	/**
	 * from (含) 到 to (不含); to 不大于 from 时为空.
	 */
	public static int[] range(int from, int to) {
		// Clamped at zero, so to less than or equal to from gives an empty array; range(5, 2) is
		// [].
		int[] result = new int[Math.max(0, to - from)];
		for (int i = 0; i < result.length; i++) {
			result[i] = from + i;
		}
		return result;
	}

	/**
	 * 以 delimiter 分开的十进制整数, 如 "1,3, 5" 为 [1, 3, 5]; 空项与不是整数的项跳过.
	 */
	public static IntList toIntListDecimal(String text, char delimiter) {
		IntList list = new IntList();
		if (text == null) {
			return list;
		}
		int start = 0;
		// Runs one past the end so the last item, after the final delimiter, is also taken.
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == delimiter) {
				String item = text.substring(start, i).trim();
				if (item.length() > 0) {
					try {
						// For example, "1,,x, 5" gives [1, 5]: the empty item and x are skipped.
						list.add(Integer.parseInt(item));
					} catch (NumberFormatException e) {
						// 不是整数的项不要
					}
				}
				start = i + 1;
			}
		}
		return list;
	}

	public void add(int value) {
		ensureCapacity(size + 1);
		data[size++] = value;
	}

	/**
	 * 插在第 index 个的位置, 原来的从这里起后移; index 可为 size (加在最后).
	 */
	public void add(int index, int value) {
		if (index < 0 || index > size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		ensureCapacity(size + 1);
		// Shifts the tail right by one; add(1, 9) on [1, 2, 3] gives [1, 9, 2, 3].
		System.arraycopy(data, index, data, index + 1, size - index);
		data[index] = value;
		size++;
	}

	public void addAll(IntList list) {
		ensureCapacity(size + list.size);
		System.arraycopy(list.data, 0, data, size, list.size);
		size += list.size;
	}

	public int get(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		return data[index];
	}

	public void set(int index, int value) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		data[index] = value;
	}

	/**
	 * 去掉第 index 个, 后面的前移.
	 */
	public int remove(int index) {
		// get checks the index before anything is copied.
		int value = get(index);
		System.arraycopy(data, index + 1, data, index, size - index - 1);
		size--;
		return value;
	}

	public int size() {
		return size;
	}

	public boolean contain(int value) {
		return indexOf(value) >= 0;
	}

	public int indexOf(int value) {
		for (int i = 0; i < size; i++) {
			if (data[i] == value) {
				return i;
			}
		}
		return -1;
	}

	public void sort() {
		Arrays.sort(data, 0, size);
	}

	public void clear() {
		// Keeps the array; the old values stay beyond size and are no longer read.
		size = 0;
	}

	public int[] toArray() {
		int[] result = new int[size];
		System.arraycopy(data, 0, result, 0, size);
		return result;
	}

	public String toString() {
		return Arrays.toString(toArray());
	}

	private void ensureCapacity(int capacity) {
		if (data.length < capacity) {
			// For example, adding to a full 16-slot array grows it to max(17, 32) = 32 slots.
			data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
		}
	}
}
