/*
 * Lists the attribute keys kept by EM.lightAnalyClone. The constants are the same
 * CellElementAttribute instances, so they match keys stored in any EM, and the order of KEYS sets
 * the order of the copied entries.
 */
package com.fr.report.cellElement.core;

/**
 * 分析预览的结果格子要的可选属性: 超链接, 界面属性, 控件与分页属性.
 */
public final class AnalyCellElementAttribute {

	public static final CellElementAttribute NAMEHYPERLINKGROUP = CellElementAttribute.NAMEHYPERLINKGROUP;
	public static final CellElementAttribute CELLGUIATTR = CellElementAttribute.CELLGUIATTR;
	public static final CellElementAttribute WIDGET = CellElementAttribute.WIDGET;
	public static final CellElementAttribute CELLPAGEATTR = CellElementAttribute.CELLPAGEATTR;

	static final CellElementAttribute[] KEYS = {NAMEHYPERLINKGROUP, CELLGUIATTR, WIDGET, CELLPAGEATTR};

	private AnalyCellElementAttribute() {
	}
}
