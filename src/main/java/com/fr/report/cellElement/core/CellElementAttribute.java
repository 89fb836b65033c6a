package com.fr.report.cellElement.core;

/**
 * 单元格可选属性 (EM) 的键: 界面属性, 超链接, 控件, 分页属性, 插入行时的取值办法.
 * 同一属性在各种结果 (分页, 填报, 表单, 分析) 里用同一个键; 各种结果要哪些键见
 * PageCellElementAttribute, WriteCellElementAttribute, FormCellElementAttribute 与 AnalyCellElementAttribute.
 */
public final class CellElementAttribute {

	public static final CellElementAttribute CELLGUIATTR = new CellElementAttribute("CellGUIAttr");
	public static final CellElementAttribute NAMEHYPERLINKGROUP = new CellElementAttribute("NameHyperlinkGroup");
	public static final CellElementAttribute WIDGET = new CellElementAttribute("Widget");
	public static final CellElementAttribute CELLPAGEATTR = new CellElementAttribute("CellPageAttr");
	public static final CellElementAttribute CELLINSERTPOLICYATTR = new CellElementAttribute("CellInsertPolicyAttr");

	private final String name;

	private CellElementAttribute(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
