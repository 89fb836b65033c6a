/*
 * Contract for one expanded result cell whose default methods all read or write the BoxAttributes
 * from getBoxAttributes, so an implementation supplies mainly that object and the style.
 * setContext and setBoxElement both set the owning group.
 */
package com.fr.report.core.expand;

import com.fr.base.ColumnRow;
import com.fr.base.Style;
import com.fr.report.ResultCellElement;

/**
 * 扩展出的一个结果格子: 属于哪一组 (CellGroup, 由它找到模板格), 在组里的序号 (从1起),
 * 行列位置与跨度 (放进结果表格时才定, 之前为 -1).
 */
public interface ExpandCell extends ExpandBlock, ResultCellElement, ElementCaseExecutor.ExpandedCell, ExpandElementCase.ExpandableCell {

	Style getStyle();

	void setStyle(Style style);

	/**
	 * 位置, 跨度, 序号与所属的组都记在这里; 下面的方法都读写它.
	 */
	BoxAttributes getBoxAttributes();

	default CellGroup getCellGroup() {
		return getBoxAttributes().getResultBox();
	}

	default void setContext(CellGroup group) {
		getBoxAttributes().setResultBox(group);
	}

	default void setBoxElement(CellGroup group) {
		getBoxAttributes().setResultBox(group);
	}

	/**
	 * The row parent is taken from the up neighbour and the column parent from the left neighbour.
	 */
	default ExpandBlock getRowParent() {
		return getBoxAttributes().getUpNeighbor();
	}

	default ExpandBlock getColumnParent() {
		return getBoxAttributes().getLeftNeighbor();
	}

	default ColumnRow getTemplateColumnRow() {
		return getBoxAttributes().getColumnRow();
	}

	/**
	 * A single cell is its own block; a new one-element array is built on each call.
	 */
	default ExpandCell[] getChildCells() {
		return new ExpandCell[] {this};
	}

	default int getColumn() {
		return getBoxAttributes().getColumn();
	}

	default void setColumn(int column) {
		getBoxAttributes().setColumn(column);
	}

	default int getRow() {
		return getBoxAttributes().getRow();
	}

	default void setRow(int row) {
		getBoxAttributes().setRow(row);
	}

	default int getColumnSpan() {
		return getBoxAttributes().getColumnSpan();
	}

	default void setColumnSpan(int columnSpan) {
		getBoxAttributes().setColumnSpan(columnSpan);
	}

	default int getRowSpan() {
		return getBoxAttributes().getRowSpan();
	}

	default void setRowSpan(int rowSpan) {
		getBoxAttributes().setRowSpan(rowSpan);
	}

	default void setExpandIndex(int expandIndex) {
		getBoxAttributes().setExpandIndex(expandIndex);
	}

	/**
	 * 在组里的序号, 从1起.
	 */
	default int getOrder() {
		// The order is read from the attributes' getResultType value.
		return getBoxAttributes().getResultType();
	}

	/**
	 * 模板格的值 (如公式本身).
	 */
	default Object getCachedValue() {
		return getBoxAttributes().getTemplateValue();
	}
}
