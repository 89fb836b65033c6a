/*
 * Holds one cell expanded inside a form, with its value and a BoxAttributes naming its CellGroup;
 * the constructor takes the widget from the group's template cell, and clone gives the copy its
 * own BoxAttributes.
 */
package com.fr.report.core.expand;

import com.fr.report.AbstractFormCellElement;

/**
 * 表单里扩展出的格子, 带着它的模板格子的控件. 位置与所属的组记在 BoxAttributes 里.
 */
public class FormBoxElement extends AbstractFormCellElement implements ExpandCell {

	protected BoxAttributes attrs;

	FormBoxElement(Object value, CellGroup group) {
		this.value = value;
		this.attrs = new BoxAttributes(group);
		// A null group, or a group without a template cell, leaves the widget unset.
		if (group != null && group.getTemplateElement() != null) {
			setWidget(group.getTemplateElement().getWidget());
		}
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
		FormBoxElement cloned = (FormBoxElement) super.clone();
		if (attrs != null) {
			cloned.attrs = (BoxAttributes) attrs.clone();
		}
		return cloned;
	}

	public String toString() {
		// Without a group the label shows the cell's own column and row; with a group it shows the
		// template position, followed by hashCode.
		return "CE:" + (getCellGroup() == null ? getColumn() + "," + getRow() : String.valueOf(getTemplateColumnRow())) + "<" + hashCode() + ">";
	}
}
