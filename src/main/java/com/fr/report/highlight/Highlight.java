package com.fr.report.highlight;

import com.fr.report.CellElement;
import com.fr.report.script.Calculator;

/**
 * 单元格的一条条件属性: 算出条件成立时改这一格 (如它的样式或值).
 */
public interface Highlight extends Cloneable {

	/**
	 * 计算器的当前单元格已是 cell 的位置.
	 */
	void execute(CellElement cell, Calculator calculator);
}
