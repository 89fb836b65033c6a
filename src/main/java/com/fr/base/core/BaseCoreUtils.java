package com.fr.base.core;

/**
 * 基本的常用方法.
 */
public class BaseCoreUtils {

	private BaseCoreUtils() {
	}

	/**
	 * 以 separator 连接各个字符串.
	 */
	public static String join(String[] strings, String separator) {
		return String.join(separator, strings);
	}
}
