/*
 * Serves as the base for cells in a fill-in result: it keeps a deletion flag, a newly-inserted
 * flag, the original value and a widget. oriValue starts as Constants.INIT_NULL rather than null.
 * clone leaves the flags and the original value as super.clone copies them, but gives the copy its
 * own widget clone.
 */
package com.fr.report;

import com.fr.base.Constants;
import com.fr.report.web.ui.Widget;

/**
 * 填报结果单元格的共同部分.
 */
public abstract class AbstractWriteCellElement extends AbstractCellElement implements WriteCellElement {

	private boolean del;
	private Object oriValue = Constants.INIT_NULL;
	private boolean newInsert;
	private Widget widget;

	public boolean isDel() {
		return del;
	}

	public void setDel(boolean del) {
		this.del = del;
	}

	public Object getOriValue() {
		return oriValue;
	}

	public void setOriValue(Object oriValue) {
		this.oriValue = oriValue;
	}

	public boolean isNewInsert() {
		return newInsert;
	}

	public void setNewInsert(boolean newInsert) {
		this.newInsert = newInsert;
	}

	public Widget getWidget() {
		return widget;
	}

	public void setWidget(Widget widget) {
		this.widget = widget;
	}

	/**
	 * 控件另复制一份.
	 */
	public Object clone() throws CloneNotSupportedException {
		AbstractWriteCellElement cloned = (AbstractWriteCellElement) super.clone();
		if (widget != null) {
			cloned.widget = (Widget) widget.clone();
		}
		return cloned;
	}
}
