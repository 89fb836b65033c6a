package com.fr.base.print;

import java.awt.print.Printable;

/**
 * 一组按顺序打印的页.
 */
public interface PrintableSet {

	int size();

	/**
	 * 第 index 页 (从 0 起), 没有这一页时为 null.
	 */
	Printable getPrintable(int index);
}
