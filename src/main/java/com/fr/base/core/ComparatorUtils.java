package com.fr.base.core;

/**
 * 比较的常用方法.
 */
public class ComparatorUtils {

	private ComparatorUtils() {
	}

	/**
	 * 两个对象是否相同, 都为 null 时相同.
	 */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
