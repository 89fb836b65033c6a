/*
 * Lists the keys kept by EM.lightWriteClone, which are all five keys CellElementAttribute defines;
 * the insert policy key appears in no other result list. The constants reuse the shared instances,
 * so they equal the keys stored in an EM.
 */
package com.fr.report.cellElement.core;

/**
 * 填报的结果格子要的可选属性: 超链接, 界面属性, 控件, 分页属性与插入行时的取值办法.
 */
public final class WriteCellElementAttribute {

	public static final CellElementAttribute NAMEHYPERLINKGROUP = CellElementAttribute.NAMEHYPERLINKGROUP;
	public static final CellElementAttribute CELLGUIATTR = CellElementAttribute.CELLGUIATTR;
	public static final CellElementAttribute WIDGET = CellElementAttribute.WIDGET;
	public static final CellElementAttribute CELLPAGEATTR = CellElementAttribute.CELLPAGEATTR;
	public static final CellElementAttribute CELLINSERTPOLICYATTR = CellElementAttribute.CELLINSERTPOLICYATTR;

	static final CellElementAttribute[] KEYS = {NAMEHYPERLINKGROUP, CELLGUIATTR, WIDGET, CELLPAGEATTR, CELLINSERTPOLICYATTR};

	private WriteCellElementAttribute() {
	}
}
