/*
 * An AnalysisBoxElement that also carries its group's data row numbers, kept in a transient field
 * so Java serialization leaves them out.
 */
package com.fr.report.core.expand;

/**
 * 分析预览时数据列扩展出的格子, 带着数据行号 (数组本身留着用, 不复制).
 */
public class IndexedAnalysisCell extends AnalysisBoxElement implements IndexedCell {

	transient int[] indexes;

	public IndexedAnalysisCell(int[] indexes, Object value, CellGroup group) {
		super(value, group);
		this.indexes = indexes;
	}

	public int[] getIndexes() {
		return indexes;
	}

	public void setIndexes(int[] indexes) {
		this.indexes = indexes;
	}
}
