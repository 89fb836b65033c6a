/*
 * Four page margins as UNIT values, fixed after construction. The four-argument constructor and
 * PaperSetting's XML reader both take them in the order top, left, bottom, right.
 */
package com.fr.report;

import com.fr.base.unit.INCH;
import com.fr.base.unit.UNIT;

/**
 * 纸张四边的页边距.
 */
public class Margin {

	private UNIT top;
	private UNIT left;
	private UNIT bottom;
	private UNIT right;

	/**
	 * 上下 1 英寸, 左右 0.75 英寸.
	 */
	public Margin() {
		this(new INCH(1f), new INCH(0.75f), new INCH(1f), new INCH(0.75f));
	}

	public Margin(UNIT top, UNIT left, UNIT bottom, UNIT right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	public UNIT getTop() {
		return top;
	}

	public UNIT getLeft() {
		return left;
	}

	public UNIT getBottom() {
		return bottom;
	}

	public UNIT getRight() {
		return right;
	}
}
