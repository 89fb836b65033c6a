/*
 * Row button of page type "deleterow"; the no-argument constructor leaves fixCell null until it is
 * set.
 */
package com.fr.report.web.ui.impl.write;

import com.fr.base.ColumnRow;

/**
 * 删除行按钮: 删除固定格所在的那组扩展出的行.
 */
public class DeleteRowButton extends AbstractRowButton {

	public DeleteRowButton() {
		super(null);
	}

	public DeleteRowButton(ColumnRow fixCell) {
		super(fixCell);
	}

	public String getXType() {
		return "deleterow";
	}
}
