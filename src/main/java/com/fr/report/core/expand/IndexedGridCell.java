/*
 * A GridCell that also carries its group's data row numbers, kept in a transient field so
 * serialization leaves them out.
 */
package com.fr.report.core.expand;

/**
 * 填报时数据列扩展出的格子, 带着数据行号 (数组本身留着用, 不复制).
 */
public class IndexedGridCell extends GridCell implements IndexedCell {

	transient int[] indexes;

	public IndexedGridCell(int[] indexes, Object value, CellGroup group) {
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
