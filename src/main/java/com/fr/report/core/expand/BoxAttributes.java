/*
 * Records where one expanded cell sits in the result grid and which group it belongs to. The
 * neighbour, template-position and template-value getters all delegate to that group, and each
 * returns null when the group is missing, as it is after deserialization until setResultBox is
 * called.
 */
package com.fr.report.core.expand;

import com.fr.base.ColumnRow;

/**
 * 一个扩展格子的位置, 跨度, 在组里的序号与所属的组. 放进结果表格前列与行为 -1, 跨度为 1.
 * 位置之外的东西 (父块, 模板格的位置与值) 都问所属的组.
 */
public class BoxAttributes implements Cloneable {

	private int column = -1;
	private int row = -1;
	private int columnSpan = 1;
	private int rowSpan = 1;
	private int expandIndex;

	/**
	 * 所属的组; 不随格子序列化, 读回后要重新 setResultBox.
	 */
	transient CellGroup group;

	public BoxAttributes(CellGroup group) {
		this.group = group;
	}

	public CellGroup getResultBox() {
		return group;
	}

	public void setResultBox(CellGroup group) {
		this.group = group;
	}

	/**
	 * 上边的父块 (组的上父格, 格子随它往右重复), 没有组或没有上父格时为 null.
	 */
	public ExpandBlock getUpNeighbor() {
		return group == null ? null : group.getColumnBlock();
	}

	/**
	 * 左边的父块 (组的左父格, 格子随它往下重复), 没有组或没有左父格时为 null.
	 */
	public ExpandBlock getLeftNeighbor() {
		return group == null ? null : group.getRowBlock();
	}

	/**
	 * 模板格的位置, 没有组时为 null.
	 */
	public ColumnRow getColumnRow() {
		return group == null ? null : group.getColumnRow();
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public int getColumnSpan() {
		return columnSpan;
	}

	public void setColumnSpan(int columnSpan) {
		this.columnSpan = columnSpan;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	public void setExpandIndex(int expandIndex) {
		this.expandIndex = expandIndex;
	}

	/**
	 * 在组里的序号 (从1起), 还没放进组时为 0.
	 */
	public int getResultType() {
		return expandIndex;
	}

	/**
	 * 模板格的值 (如公式本身), 不是格子里算出的值; 没有组时为 null.
	 */
	public Object getTemplateValue() {
		// Both the group and its template element are checked, so a group without a template
		// element also gives null.
		return group == null || group.getTemplateElement() == null ? null : group.getTemplateElement().getValue();
	}

	/**
	 * 复制出的属性与原来的属于同一组.
	 */
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields one by one, so the copy's column, row, spans and index change
		// independently of the original's.
		return super.clone();
	}
}
