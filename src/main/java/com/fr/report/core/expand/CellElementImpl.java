/*
 * A page-preview expanded cell that holds its value plus a BoxAttributes with its position, spans
 * and group. It reports itself as neither expanded nor merged. toString shows the template
 * position when the cell has a group, and otherwise its own column and row.
 */
package com.fr.report.core.expand;

import com.fr.report.AbstractPageCellElement;

/**
 * 分页预览时扩展出的格子. 位置与所属的组记在 BoxAttributes 里.
 */
public class CellElementImpl extends AbstractPageCellElement implements ExpandCell {

	protected BoxAttributes attrs;

	CellElementImpl(Object value, CellGroup group) {
		this.value = value;
		this.attrs = new BoxAttributes(group);
	}

	public BoxAttributes getBoxAttributes() {
		return attrs;
	}

	public boolean isExpanded() {
		return false;
	}

	public boolean isMerged() {
		return false;
	}

	/**
	 * 位置属性另复制一份, 移动复制出的格子不动原来的.
	 */
	public Object clone() throws CloneNotSupportedException {
		CellElementImpl cloned = (CellElementImpl) super.clone();
		if (attrs != null) {
			cloned.attrs = (BoxAttributes) attrs.clone();
		}
		return cloned;
	}

	public String toString() {
		return "CE:" + (getCellGroup() == null ? getColumn() + "," + getRow() : String.valueOf(getTemplateColumnRow())) + "<" + hashCode() + ">";
	}
}
