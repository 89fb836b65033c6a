/*
 * Adapts an array of single-page printables to PrintableSet, keeping array order.
 */
package com.fr.base.print;

import com.fr.report.SinglePagePrintable;

import java.awt.print.Printable;

/**
 * 按顺序打印的一组 SinglePagePrintable.
 */
public class SinglePageSet implements PrintableSet {

	private SinglePagePrintable[] pages;

	public SinglePageSet(SinglePagePrintable[] pages) {
		// null becomes an empty set, so size is 0 and every index gives null.
		this.pages = pages == null ? new SinglePagePrintable[0] : pages;
	}

	public int size() {
		return pages.length;
	}

	public Printable getPrintable(int index) {
		return index < 0 || index >= pages.length ? null : pages[index];
	}
}
