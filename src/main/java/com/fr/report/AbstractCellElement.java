/*
 * Stores the value, style, GUI attributes, present and present value that result cells share, plus
 * an optional-attribute set that can also carry GUI attributes. setOptionalAttributes keeps the
 * two in step by copying any CellGUIAttr it finds into cellGUIAttr. clone gives the copy its own
 * CellGUIAttr but shares every other field with the original.
 */
package com.fr.report;

import com.fr.base.Style;
import com.fr.report.cellElement.CellGUIAttr;
import com.fr.report.cellElement.Present;
import com.fr.report.cellElement.core.CellElementAttribute;
import com.fr.report.cellElement.core.EM;

/**
 * 结果单元格的共同部分: 值, 样式, 界面属性, 显示方式与显示值. 位置与跨度由子类自己存.
 */
public abstract class AbstractCellElement implements ResultCellElement, DynamicAttrElem, PresentValueElem, Cloneable {

	protected Object value;
	/**
	 * 其它可选属性 (超链接, 控件等), 没有时为 EM.EMPTY_ATTR.
	 */
	private EM optionalAttributes = EM.EMPTY_ATTR;
	private Style style;
	private CellGUIAttr cellGUIAttr;
	private Present present;
	private Object presentValue;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * 没有设样式时为 null, 画时用默认样式.
	 */
	public Style getStyle() {
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public CellGUIAttr getCellGUIAttr() {
		return cellGUIAttr;
	}

	public void setCellGUIAttr(CellGUIAttr cellGUIAttr) {
		this.cellGUIAttr = cellGUIAttr;
	}

	public Present getPresent() {
		return present;
	}

	public void setPresent(Present present) {
		this.present = present;
	}

	public Object getPresentValue() {
		return presentValue;
	}

	public void setPresentValue(Object presentValue) {
		this.presentValue = presentValue;
	}

	/**
	 * 界面属性另复制一份, 改复制出的格子不影响原来的.
	 */
	public Object clone() throws CloneNotSupportedException {
		AbstractCellElement cloned = (AbstractCellElement) super.clone();
		if (cellGUIAttr != null) {
			// Without this, the copy and the original would share one CellGUIAttr, and editing the
			// GUI attributes of one cell would change both.
			cloned.cellGUIAttr = (CellGUIAttr) cellGUIAttr.clone();
		}
		return cloned;
	}

	/**
	 * 可选属性, 没有时为 EM.EMPTY_ATTR.
	 */
	public EM getOptionalAttributes() {
		return optionalAttributes;
	}

	/**
	 * 换上可选属性 (null 为没有); 其中的界面属性同时作为这一格的界面属性.
	 */
	public void setOptionalAttributes(EM optionalAttributes) {
		// A null argument becomes EMPTY_ATTR, so getOptionalAttributes never returns null after
		// this call.
		this.optionalAttributes = optionalAttributes == null ? EM.EMPTY_ATTR : optionalAttributes;
		Object gui = this.optionalAttributes.get(CellElementAttribute.CELLGUIATTR);
		// If the set carries no CellGUIAttr, the current cellGUIAttr is kept rather than cleared.
		if (gui instanceof CellGUIAttr) {
			setCellGUIAttr((CellGUIAttr) gui);
		}
	}
}
