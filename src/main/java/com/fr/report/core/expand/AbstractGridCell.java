package com.fr.report.core.expand;

import com.fr.base.ColumnRow;
import com.fr.report.AbstractWriteCellElement;

/**
 * 填报时扩展出的格子 (可以插入与删除行). 位置与所属的组记在 BoxAttributes 里.
 */
public class AbstractGridCell extends AbstractWriteCellElement implements ExpandCell {

	protected BoxAttributes attrs;

	AbstractGridCell(Object value, CellGroup group) {
		this.value = value;
		this.attrs = new BoxAttributes(group);
	}

	public CellGroup getBoxElement2() {
		return attrs.getResultBox();
	}

	public void setContext(CellGroup group) {
		attrs.setResultBox(group);
	}

	public void setBoxElement(CellGroup group) {
		attrs.setResultBox(group);
	}

	public ExpandBlock getRowParent() {
		return attrs.getChildRegion();
	}

	public ExpandBlock getColumnParent() {
		return attrs.getLeftNeighbor();
	}

	public ColumnRow getFixCell2() {
		return attrs.getColumnRow();
	}

	public ExpandCell[] getChildCells() {
		return new ExpandCell[] {this};
	}

	public int getColumn() {
		return attrs.getColumn2();
	}

	public void setColumn(int column) {
		attrs.setColumn(column);
	}

	public int getRow() {
		return attrs.getRow2();
	}

	public void setRow(int row) {
		attrs.setRow(row);
	}

	public int getColumnSpan() {
		return attrs.getColumnSpan2();
	}

	public void setColumnSpan(int columnSpan) {
		attrs.setColumnSpan(columnSpan);
	}

	public int getRowSpan() {
		return attrs.getRowSpan2();
	}

	public void setRowSpan(int rowSpan) {
		attrs.setRowSpan(rowSpan);
	}

	public void setExpandIndex(int expandIndex) {
		attrs.setExpandIndex(expandIndex);
	}

	/**
	 * 在组里的序号, 从1起.
	 */
	public int getOrder() {
		return attrs.getResultType();
	}

	/**
	 * 模板格的值 (如公式本身).
	 */
	public Object getCachedValue() {
		return attrs.getValue4();
	}

	public boolean isExpanded() {
		return true;
	}

	public boolean isMerged() {
		return true;
	}

	/**
	 * 位置属性另复制一份, 移动复制出的格子不动原来的.
	 */
	public Object clone() throws CloneNotSupportedException {
		AbstractGridCell cloned = (AbstractGridCell) super.clone();
		if (attrs != null) {
			cloned.attrs = (BoxAttributes) attrs.clone();
		}
		return cloned;
	}

	public String toString() {
		return "CE:" + (getBoxElement2() == null ? getColumn() + "," + getRow() : String.valueOf(getFixCell2())) + "<" + hashCode() + ">";
	}
}
