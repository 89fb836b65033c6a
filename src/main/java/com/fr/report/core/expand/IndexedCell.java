package com.fr.report.core.expand;

/**
 * 带着数据行号的扩展格子: 数据列扩展出的格子记着它那一组在数据集里的各行 (从0起),
 * 以它为父格的格子只在这些行里取数.
 */
public interface IndexedCell extends ExpandCell {

	int[] getIndexes();

	void setIndexes(int[] indexes);
}
