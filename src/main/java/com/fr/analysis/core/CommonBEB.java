/*
 * Fixed analysis box made from a template position and a ready array of groups, all set once in
 * the constructor.
 */
package com.fr.analysis.core;

import com.fr.report.core.expand.AnalysisBox;
import com.fr.report.core.expand.ChartCell;

/**
 * 一般的分析块: 模板格的位置与扩展出的各组都直接给出, 不带扩展过程的数据 (如从保存的结果读回的).
 * 它的格子被自己的筛选筛掉时记在格子上 (AnalyCellElement.isSelfFilter), 筛选项据此标出已选的.
 */
public class CommonBEB extends AnalysisBox {

	private final int columnIndex;
	private final int rowIndex;
	private final ChartCell[] sonBoxElement;

	public CommonBEB(int columnIndex, int rowIndex, ChartCell[] sonBoxElement) {
		this.columnIndex = columnIndex;
		this.rowIndex = rowIndex;
		// A null groups array becomes an empty one, so position 2,3 with no groups prints
		// CommonBEB[2,3:0].
		this.sonBoxElement = sonBoxElement == null ? new ChartCell[0] : sonBoxElement;
	}

	public ChartCell[] getSonBoxElement() {
		return sonBoxElement;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public String toString() {
		return "CommonBEB[" + columnIndex + "," + rowIndex + ":" + sonBoxElement.length + "]";
	}
}
