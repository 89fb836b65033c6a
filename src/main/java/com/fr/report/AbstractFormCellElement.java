/*
 * Holds a form result cell that can carry a widget. clone gives the copy its own clone of that
 * widget, so the two cells don't share one widget object.
 */
package com.fr.report;

import com.fr.report.web.ui.Widget;

/**
 * 表单的结果单元格: 格子上可以有控件.
 */
public abstract class AbstractFormCellElement extends AbstractCellElement {

	private Widget widget;

	public Widget getWidget() {
		return widget;
	}

	public void setWidget(Widget widget) {
		this.widget = widget;
	}

	public Object clone() throws CloneNotSupportedException {
		AbstractFormCellElement cloned = (AbstractFormCellElement) super.clone();
		if (widget != null) {
			cloned.widget = (Widget) widget.clone();
		}
		return cloned;
	}
}
