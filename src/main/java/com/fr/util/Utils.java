/*
 * Static helpers for turning values into display text and for creating directories.
 */
package com.fr.util;

/**
 * 常用的转换方法.
 */
public class Utils {

	private Utils() {
	}

	/**
	 * 值的文字: null 为空串, 整数值的小数 (如 3.0) 不带小数部分.
	 */
	public static String objectToString(Object value) {
		if (value == null) {
			return "";
		}
		// Whole doubles and floats print as integers, so 3.0 gives "3" and -2.0f gives "-2". NaN,
		// infinities, 3.5 and magnitudes of 1e15 or more fall through to toString.
		if ((value instanceof Double || value instanceof Float) && !Double.isInfinite(((Number) value).doubleValue())
				&& ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue())
				&& Math.abs(((Number) value).doubleValue()) < 1e15) {
			return String.valueOf(((Number) value).longValue());
		}
		return value.toString();
	}

	/**
	 * 建目录 (连同缺少的上级目录); 目录已在或建成时为 true.
	 */
	public static boolean mkdirs(java.io.File dir) {
		// The last isDirectory covers the directory being created elsewhere between the first
		// check and mkdirs, in which case mkdirs returns false.
		return dir.isDirectory() || dir.mkdirs() || dir.isDirectory();
	}
}
