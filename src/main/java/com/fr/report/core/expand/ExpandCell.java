package com.fr.report.core.expand;

import com.fr.base.Style;
import com.fr.report.ResultCellElement;

/**
 * 扩展出的一个结果格子: 属于哪一组 (CellGroup, 由它找到模板格), 在组里的序号 (从1起),
 * 行列位置与跨度 (放进结果表格时才定, 之前为 -1).
 */
public interface ExpandCell extends ExpandBlock, ResultCellElement, ElementCaseExecutor.ExpandedCell, ExpandElementCase.ExpandableCell {

	void setColumn(int column);

	void setRow(int row);

	Style getStyle();

	void setStyle(Style style);
}
