/*
 * Null-tolerant string checks, plus helpers that strip or add a given prefix or suffix.
 */
package com.fr.base;

/**
 * 字符串的常用方法.
 */
public class StringUtils {

	public static final String EMPTY = "";

	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		// Blank also covers whitespace-only text, e.g. "  " is blank but not empty.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/**
	 * 去掉两个字符串首尾的 ignore 后比较是否相同, 如路径 "/a/b" 与 "a/b".
	 */
	public static boolean equalsIgnore(String a, String b, String ignore) {
		if (a == null || b == null) {
			// Two nulls count as equal; a single null equals nothing.
			return a == b;
		}
		return trim(a, ignore).equals(trim(b, ignore));
	}

	private static String trim(String s, String ignore) {
		// Strips every repeat, so "//a/b/" with "/" becomes "a/b". The length check stops an empty
		// ignore from looping forever.
		while (ignore.length() > 0 && s.startsWith(ignore)) {
			s = s.substring(ignore.length());
		}
		while (ignore.length() > 0 && s.endsWith(ignore)) {
			s = s.substring(0, s.length() - ignore.length());
		}
		return s;
	}

	/**
	 * 保证以 start 开头.
	 */
	public static String perfectStart(String s, String start) {
		if (s == null) {
			// A null string becomes just start.
			return start;
		}
		return s.startsWith(start) ? s : start + s;
	}

	/**
	 * 保证以 end 结尾.
	 */
	public static String perfectEnd(String s, String end) {
		if (s == null) {
			return end;
		}
		return s.endsWith(end) ? s : s + end;
	}
}
