/*
 * Defines an analysis-preview cell: its expansion group, its child cells by index, a row and
 * column that sorting can change, and its filter state, where a count of zero means it is not
 * filtered out.
 */
package com.fr.report;

import com.fr.report.core.expand.ChartCell;
import com.fr.report.core.expand.NeighbourElement;

/**
 * 分析预览的结果单元格: 属于哪一组扩展结果 (getBoxElement), 左邻与上邻, 以及以它为父扩展出的子格.
 */
public interface AnalyCellElement extends ResultCellElement, NeighbourElement {

	ChartCell getBoxElement();

	int getSonBoxCESize();

	AnalyCellElement getSonBoxCE(int index);

	/**
	 * 排序时把格子搬到别的列或行.
	 */
	void setColumn(int column);

	void setRow(int row);

	/**
	 * 有几个筛选把这一格筛掉了, 0 为没有被筛掉.
	 */
	int getFlState();

	void setFlState(int flState);

	/**
	 * 是否被它自己所在的分析块上的筛选筛掉.
	 */
	boolean isSelfFilter();

	void setSelfFilter(boolean selfFilter);
}
