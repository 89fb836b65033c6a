/*
 * Lists the keys kept by EM.lightFormClone, reusing the shared CellElementAttribute instances;
 * unlike the page and analysis lists, it has no page attribute.
 */
package com.fr.report.cellElement.core;

/**
 * 表单的结果格子要的可选属性: 超链接, 界面属性与控件.
 */
public final class FormCellElementAttribute {

	public static final CellElementAttribute NAMEHYPERLINKGROUP = CellElementAttribute.NAMEHYPERLINKGROUP;
	public static final CellElementAttribute CELLGUIATTR = CellElementAttribute.CELLGUIATTR;
	public static final CellElementAttribute WIDGET = CellElementAttribute.WIDGET;

	static final CellElementAttribute[] KEYS = {NAMEHYPERLINKGROUP, CELLGUIATTR, WIDGET};

	private FormCellElementAttribute() {
	}
}
