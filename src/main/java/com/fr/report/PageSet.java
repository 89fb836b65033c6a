package com.fr.report;

import com.fr.base.print.PrintableSet;

/**
 * 报表分页后的页集.
 */
public abstract class PageSet implements PrintableSet {

	/**
	 * 供从头到尾依次读取 (打印, 导出) 的页集.
	 */
	public abstract PageSet getTraversingCase();

	/**
	 * 释放分页时占用的资源.
	 */
	public abstract void release();
}
