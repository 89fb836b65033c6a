package com.fr.report;

import com.fr.base.print.PrintableSet;

import java.awt.print.Printable;

/**
 * 报表分页后的页集.
 */
public abstract class PageSet implements PrintableSet {

	/**
	 * 第 index 页 (从0起), 没有这一页时为 null.
	 */
	public abstract ReportPage getPage(int index);

	/**
	 * 第 index 页画到纸上的样子, 没有这一页时为 null.
	 */
	public Printable getPrintable(int index) {
		ReportPage page = getPage(index);
		return page == null ? null : new ReportPagePrintable(page);
	}

	/**
	 * size 是否已是确定的页数 (边算边分页时, 算完以前不是).
	 */
	public boolean sizePredictable() {
		return true;
	}

	/**
	 * 供从头到尾依次读取 (打印, 导出) 的页集. 各页可按任意顺序取时就是这个页集本身.
	 */
	public PageSet getTraversingCase() {
		return this;
	}

	/**
	 * 释放分页时占用的资源.
	 */
	public abstract void release();
}
