package com.fr.report;

/**
 * 记着显示值的元素: 按显示方式算好的值, 与原来的值分开放; 没算过时为 null.
 */
public interface PresentValueElem extends Elem {

	Object getPresentValue();

	void setPresentValue(Object presentValue);
}
