/*
 * Lists the keys kept by EM.lightPageClone, using the shared CellElementAttribute instances; it
 * leaves out the widget key that the write, form and analysis lists carry.
 */
package com.fr.report.cellElement.core;

/**
 * 分页预览的结果格子要的可选属性: 超链接, 界面属性与分页属性.
 */
public final class PageCellElementAttribute {

	public static final CellElementAttribute NAMEHYPERLINKGROUP = CellElementAttribute.NAMEHYPERLINKGROUP;
	public static final CellElementAttribute CELLGUIATTR = CellElementAttribute.CELLGUIATTR;
	public static final CellElementAttribute CELLPAGEATTR = CellElementAttribute.CELLPAGEATTR;

	static final CellElementAttribute[] KEYS = {NAMEHYPERLINKGROUP, CELLGUIATTR, CELLPAGEATTR};

	private PageCellElementAttribute() {
	}
}
