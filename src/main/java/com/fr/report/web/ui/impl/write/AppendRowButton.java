/*
 * Row button of page type "appendrow"; the no-argument constructor leaves fixCell null until it is
 * set.
 */
package com.fr.report.web.ui.impl.write;

import com.fr.base.ColumnRow;

/**
 * 插入行按钮: 在固定格所在的扩展组后面插入一组新行.
 */
public class AppendRowButton extends AbstractRowButton {

	public AppendRowButton() {
		super(null);
	}

	public AppendRowButton(ColumnRow fixCell) {
		super(fixCell);
	}

	public String getXType() {
		return "appendrow";
	}
}
