/*
 * Contract that turns a computed cell value into its displayed form using a Calculator.
 */
package com.fr.report.cellElement;

import com.fr.report.script.Calculator;

/**
 * 单元格的形态: 把算出的值换成显示的样子 (如代码换成名称).
 */
public interface Present {

	Object present(Object value, Calculator calculator);
}
