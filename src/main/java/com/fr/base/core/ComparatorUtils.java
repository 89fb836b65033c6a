/*
 * Equality and ordering helpers that accept null. compare orders mixed values by kind and falls
 * back to their text.
 */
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

	/**
	 * 比较两个值的大小, 用于排序. null 最小; 数字按数值, 日期按时间, 同类的 Comparable 按其
	 * compareTo, 其余按字符串比较. 例: compare(null, 1) < 0, compare(2, 10.5) < 0.
	 */
	public static int compare(Object a, Object b) {
		// The same reference, including both null, is equal without further checks.
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return compareNumber((Number) a, (Number) b);
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date) {
			long ta = ((java.util.Date) a).getTime();
			long tb = ((java.util.Date) b).getTime();
			return ta < tb ? -1 : (ta == tb ? 0 : 1);
		}
		// Uses a's ordering when b is of a's class; otherwise tries b's ordering and negates it,
		// so the sign is still from a's side.
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		if (b instanceof Comparable && b.getClass().isInstance(a)) {
			return -((Comparable) b).compareTo(a);
		}
		// Values of mixed kinds use text order; for example compare(1, "a") compares "1" with "a"
		// and is negative.
		return a.toString().compareTo(b.toString());
	}

	/**
	 * 数据集的两个列名是否指同一列: 不分大小写, 两头的空白不算. 两者都为 null 时也相等.
	 */
	public static boolean tableDataColumnNameEquals(String a, String b) {
		if (a == null || b == null) {
			return a == b;
		}
		// For example, " Name " matches "NAME".
		return a.trim().equalsIgnoreCase(b.trim());
	}

	private static int compareNumber(Number a, Number b) {
		if (a instanceof java.math.BigDecimal || b instanceof java.math.BigDecimal
				|| a instanceof java.math.BigInteger || b instanceof java.math.BigInteger) {
			try {
				// Compares exactly through decimal text, so large BigInteger values keep all their
				// digits; BigDecimal("0.10") against 0.1d gives 0.
				return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
			} catch (NumberFormatException e) {
				// NaN 或无穷大, 按 double 比较
			}
		}
		return Double.compare(a.doubleValue(), b.doubleValue());
	}
}
