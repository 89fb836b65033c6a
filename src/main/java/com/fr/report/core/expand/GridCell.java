/*
 * Holds one cell expanded during fill-in, with its value and a BoxAttributes naming its CellGroup;
 * it reports itself as expanded and merged, and clone gives the copy its own BoxAttributes.
 */
package com.fr.report.core.expand;

import com.fr.report.AbstractWriteCellElement;

/**
 * 填报时扩展出的格子 (可以插入与删除行). 位置与所属的组记在 BoxAttributes 里.
 */
public class GridCell extends AbstractWriteCellElement implements ExpandCell {

	protected BoxAttributes attrs;

	GridCell(Object value, CellGroup group) {
		this.value = value;
		this.attrs = new BoxAttributes(group);
	}

	public BoxAttributes getBoxAttributes() {
		return attrs;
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
		GridCell cloned = (GridCell) super.clone();
		if (attrs != null) {
			cloned.attrs = (BoxAttributes) attrs.clone();
		}
		return cloned;
	}

	public String toString() {
		// Labels by the cell's column and row when it has no group, else by the template position.
		return "CE:" + (getCellGroup() == null ? getColumn() + "," + getRow() : String.valueOf(getTemplateColumnRow())) + "<" + hashCode() + ">";
	}
}
