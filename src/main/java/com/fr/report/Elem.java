/*
 * Common value access shared by cells and floating elements on a sheet.
 */
package com.fr.report;

/**
 * 表上放着值的东西: 单元格或悬浮元素.
 */
public interface Elem {

	Object getValue();

	void setValue(Object value);
}
