/*
 * A half-open span of rows or columns: from is included and to is excluded.
 */
package com.fr.base.core;

/**
 * 从 from (含) 到 to (不含) 的一段行或列.
 */
public class FT {

	/**
	 * The fields are public and unchecked, so from greater than to is not rejected.
	 */
	public int from;
	public int to;

	public FT(int from, int to) {
		this.from = from;
		this.to = to;
	}

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public int getTo() {
		return to;
	}

	public void setTo(int to) {
		this.to = to;
	}

	public String toString() {
		return "[" + from + "," + to + ")";
	}
}
