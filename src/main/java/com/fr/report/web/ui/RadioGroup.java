/*
 * A button group that reports the page widget type "radiogroup".
 */
package com.fr.report.web.ui;

/**
 * 单选按钮组: 字典的每一对一个单选按钮.
 */
public class RadioGroup extends ButtonGroup {

	public String getXType() {
		return "radiogroup";
	}
}
