package com.fr.report;

import com.fr.report.web.ui.Widget;

/**
 * 填报的结果单元格: 可以标为删除 (删除行), 记着第一次重算前的原值 (Constants.INIT_NULL 表示还没记),
 * 填报时新插入的格子标为 newInsert; 格子上可以有填报控件.
 */
public interface WriteCellElement extends ResultCellElement {

	boolean isDel();

	void setDel(boolean del);

	Object getOriValue();

	void setOriValue(Object oriValue);

	boolean isNewInsert();

	void setNewInsert(boolean newInsert);

	Widget getWidget();

	void setWidget(Widget widget);
}
