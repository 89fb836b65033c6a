/*
 * Holds a cell's display and print switches, fit mode and tooltip as plain fields.
 */
package com.fr.report.cellElement;

/**
 * 单元格的界面属性: 是否预览与打印内容, 内容放不下时的调整方式, 鼠标提示.
 * 调整方式: 0 不调整, 1 调整行高, 2 调整列宽, 3 按报表的设置.
 */
public class CellGUIAttr implements Cloneable {

	public static final int ADJUST_NONE = 0;
	public static final int ADJUST_ROW_HEIGHT = 1;
	public static final int ADJUST_COLUMN_WIDTH = 2;
	public static final int ADJUST_DEFAULT = 3;

	private boolean previewContent = true;
	private boolean printContent = true;
	/**
	 * A new attribute shows and prints content and leaves fitting to the report setting.
	 */
	private int adjustMode = ADJUST_DEFAULT;
	private String tooltipText;

	public boolean isPreviewContent() {
		return previewContent;
	}

	public void setPreviewContent(boolean previewContent) {
		this.previewContent = previewContent;
	}

	public boolean isPrintContent() {
		return printContent;
	}

	public void setPrintContent(boolean printContent) {
		this.printContent = printContent;
	}

	public int getAdjustMode() {
		return adjustMode;
	}

	public void setAdjustMode(int adjustMode) {
		this.adjustMode = adjustMode;
	}

	/**
	 * 鼠标提示, 可以是含 ${公式} 的模板文字.
	 */
	public String getTooltipText() {
		return tooltipText;
	}

	public void setTooltipText(String tooltipText) {
		this.tooltipText = tooltipText;
	}

	/**
	 * Object.clone copies each field. tooltipText is an immutable String, so the copy can change
	 * it without touching the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
