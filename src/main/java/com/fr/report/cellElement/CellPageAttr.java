package com.fr.report.cellElement;

/**
 * 单元格的分页属性: 在单元格所在行之前分页, 或在单元格 (连同所跨的行) 之后分页.
 * XML (在 &lt;C&gt; 里): &lt;PageAttr before="true" after="false"/&gt;.
 */
public class CellPageAttr implements Cloneable {

	private boolean pageBeforeRow;
	private boolean pageAfterRow;

	public CellPageAttr() {
	}

	public CellPageAttr(boolean pageBeforeRow, boolean pageAfterRow) {
		this.pageBeforeRow = pageBeforeRow;
		this.pageAfterRow = pageAfterRow;
	}

	public boolean isPageBeforeRow() {
		return pageBeforeRow;
	}

	public boolean isPageAfterRow() {
		return pageAfterRow;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
