/*
 * Wraps a cell formula string that always starts with "=", together with its last computed result
 * and two flags that decide whether the formula is kept in results and during data entry or
 * analysis. getRelatedColumnRows asks Calculator for the ranges the text refers to and flattens
 * them into distinct cells.
 */
package com.fr.report.cellElement;

/**
 * 单元格里的公式, content 带开头的 "=".
 */
public class Formula implements Cloneable {

	private String content;
	private Object result;
	/**
	 * 结果里保留公式 (而不只是算出的值); 填报与分析时保留公式 (提交或重算时再算).
	 */
	private boolean reserveInResult;
	private boolean reserveOnWriteOrAnaly = true;

	public Formula(String content) {
		// Adds "=" only when it is missing, so "SUM(A1)" and "=SUM(A1)" both become "=SUM(A1)"; a
		// null content throws NullPointerException.
		this.content = content.startsWith("=") ? content : "=" + content;
	}

	public String getContent() {
		return content;
	}

	/**
	 * 最近一次算出的结果, 还没算过时为 null.
	 */
	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public String toString() {
		return content;
	}

	public boolean isReserveInResult() {
		return reserveInResult;
	}

	public void setReserveInResult(boolean reserveInResult) {
		this.reserveInResult = reserveInResult;
	}

	public boolean isReserveOnWriteOrAnaly() {
		return reserveOnWriteOrAnaly;
	}

	public void setReserveOnWriteOrAnaly(boolean reserveOnWriteOrAnaly) {
		this.reserveOnWriteOrAnaly = reserveOnWriteOrAnaly;
	}

	/**
	 * 公式里引用到的单元格 (区域的两端都算), 按出现的先后, 不重复.
	 */
	public com.fr.base.ColumnRow[] getRelatedColumnRows() {
		com.fr.report.script.core.parser.ColumnRowRange[] ranges = com.fr.report.script.Calculator.relatedColumnRowRangeArray(content);
		java.util.List list = new java.util.ArrayList();
		for (int i = 0; i < ranges.length; i++) {
			com.fr.base.ColumnRow from = ranges[i].getFrom().getTargetColumnRow();
			// Duplicates are found with List.contains, so ColumnRow.equals decides them; if the
			// ranges come back as A1 and A1:B2, the result is A1, B2.
			if (!list.contains(from)) {
				list.add(from);
			}
			if (ranges[i].getTo() != null && !list.contains(ranges[i].getTo().getTargetColumnRow())) {
				list.add(ranges[i].getTo().getTargetColumnRow());
			}
		}
		return (com.fr.base.ColumnRow[]) list.toArray(new com.fr.base.ColumnRow[list.size()]);
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
