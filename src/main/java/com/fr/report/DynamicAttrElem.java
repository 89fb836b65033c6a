package com.fr.report;

import com.fr.report.cellElement.Present;

/**
 * 带着显示方式 (Present) 的元素: 值保持原样, 显示时才按 Present 变换.
 */
public interface DynamicAttrElem extends Elem {

	Present getPresent();

	void setPresent(Present present);
}
