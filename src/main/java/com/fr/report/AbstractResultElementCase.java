/*
 * Serves as the base for computed element cases: it stores the row and column mapping arrays,
 * which are null until set, and the owning result report. recalculateCellCase only forwards to the
 * cell store's recalculate; in DefaultCellCase that trims trailing empty rows and marks the counts
 * for recount.
 */
package com.fr.report;

/**
 * 结果表格的共同部分: 行列映射 (没有设时为 null) 与所在的结果报表.
 */
public abstract class AbstractResultElementCase extends AbstractElementCase implements ResultElementCase {

	private int[] rowMappingArray;
	private int[] columnMappingArray;
	private ResultReport report;

	public int[] getRowMappingArray() {
		return rowMappingArray;
	}

	public void setRowMappingArray(int[] rowMappingArray) {
		this.rowMappingArray = rowMappingArray;
	}

	public int[] getColumnMappingArray() {
		return columnMappingArray;
	}

	public void setColumnMappingArray(int[] columnMappingArray) {
		this.columnMappingArray = columnMappingArray;
	}

	public ResultReport getReport() {
		return report;
	}

	public void setReport(ResultReport report) {
		this.report = report;
	}

	/**
	 * 格子的位置或跨度变过之后, 让单元格存放按新的位置重新排.
	 */
	public void recalculateCellCase() {
		getCellCase().recalculate();
	}
}
