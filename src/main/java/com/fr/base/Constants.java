/*
 * Holds shared constants; the private constructor prevents instances.
 */
package com.fr.base;

/**
 * 共用的常量.
 */
public class Constants {

	/**
	 * 按引用比较的标记: 原值从未保存过.
	 */
	public static final Object INIT_NULL = new Object();

	private Constants() {
	}
}
