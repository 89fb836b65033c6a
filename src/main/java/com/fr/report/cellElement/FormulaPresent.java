/*
 * Shows a cell value by evaluating a formula that sees the current value through a
 * CurrentValueNameSpace pushed onto the caller's Calculator.
 */
package com.fr.report.cellElement;

import com.fr.base.FRContext;
import com.fr.report.script.Calculator;
import com.fr.report.script.CurrentValueNameSpace;
import com.fr.report.script.core.parser.UtilEvalError;

/**
 * 用公式显示单元格的值: 公式里的 $$$ 是格子原来的值, 公式的结果就是显示的值.
 */
public class FormulaPresent implements Present, Cloneable {

	private String formulaContent;

	public FormulaPresent(String formulaContent) {
		this.formulaContent = formulaContent;
	}

	public String getFormulaContent() {
		return formulaContent;
	}

	public void setFormulaContent(String formulaContent) {
		this.formulaContent = formulaContent;
	}

	/**
	 * 公式算不出时记日志, 显示原来的值.
	 */
	public Object present(Object value, Calculator calculator) {
		// With no formula the value is shown unchanged.
		if (formulaContent == null) {
			return value;
		}
		CurrentValueNameSpace ns = new CurrentValueNameSpace(value);
		// The namespace is removed in finally, so the shared calculator is left as it was even
		// when evaluation throws something other than UtilEvalError, which is not caught.
		calculator.pushNameSpace(ns);
		try {
			return calculator.evalWithCellUnwrapped(formulaContent);
		} catch (UtilEvalError e) {
			FRContext.getLogger().error("error happens at present formula " + formulaContent + ": " + e.getMessage(), e);
			return value;
		} finally {
			calculator.removeNameSpace(ns);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String toString() {
		return formulaContent;
	}
}
