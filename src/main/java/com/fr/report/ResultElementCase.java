package com.fr.report;

import com.fr.base.unit.UNIT;

/**
 * 扩展出的一块结果表格. 行映射 (getRowMappingArray) 的第 i 个是结果第 i 行来自模板的哪一行,
 * 列映射同样.
 */
public interface ResultElementCase extends ElementCase {

	CellElement getCellElement(int column, int row);

	int[] getRowMappingArray();

	void setRowMappingArray(int[] rowMappingArray);

	int[] getColumnMappingArray();

	void setColumnMappingArray(int[] columnMappingArray);

	void setRowHeight(int row, UNIT height);

	void setColumnWidth(int column, UNIT width);

	/**
	 * 这块结果所在的结果报表, 还没放进报表时为 null.
	 */
	ResultReport getReport();
}
