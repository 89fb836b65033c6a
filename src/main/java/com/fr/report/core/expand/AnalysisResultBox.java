/*
 * A CellGroup for analysis preview whose analysis and sort types come from its owning beb; both
 * are 0 when it has none. beIndex is read here only through getBEIndex.
 */
package com.fr.report.core.expand;

/**
 * 分析预览的组: 记着自己在所属 box 里的序号 (beIndex, 扩展完后才设, 之前为 -1),
 * 分析与排序的类型随所属 box.
 */
public class AnalysisResultBox extends CellGroup {

	protected int beIndex = -1;

	public AnalysisResultBox(Object rowParent, Object columnParent) {
		super(rowParent, columnParent);
	}

	public int getAnalysisType() {
		return beb == null ? 0 : beb.getAnalysisType();
	}

	public int getSortType() {
		return beb == null ? 0 : beb.getSortType();
	}

	protected int getBEIndex() {
		return beIndex;
	}
}
