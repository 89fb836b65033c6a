package com.fr.base.core;

public class ComparatorUtils {

	private ComparatorUtils() {
	}

	/**
	 * 两者都为null时也相等.
	 */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
