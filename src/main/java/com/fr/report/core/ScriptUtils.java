/*
 * Evaluates a formula through a calculator with cell references unwrapped to their values. The
 * two-argument form does the work, and the shorter form passes in the calculator's current cell,
 * so that cell does not change.
 */
package com.fr.report.core;

import com.fr.base.ColumnRow;
import com.fr.base.FRContext;
import com.fr.report.cellElement.Formula;
import com.fr.report.script.Calculator;
import com.fr.report.script.core.parser.UtilEvalError;

/**
 * 算公式的工具方法.
 */
public class ScriptUtils {

	private ScriptUtils() {
	}

	/**
	 * 以 columnRow 为当前单元格算出公式的值 (单元格换成它们的值). 算错时记到日志, 结果为 null.
	 * 算完后计算器的当前单元格留在 columnRow.
	 */
	/**
	 * 在计算器当前所在的格子上算公式.
	 */
	public static Object executeNormalFormula(Calculator calculator, Formula formula) {
		return executeNormalFormula(calculator, formula, calculator.getCurrentColumnRow());
	}

	public static Object executeNormalFormula(Calculator calculator, Formula formula, ColumnRow columnRow) {
		// A null formula yields null and leaves the calculator's current cell where it was.
		if (formula == null) {
			return null;
		}
		calculator.setCurrentColumnRow(columnRow);
		try {
			return calculator.evalWithCellUnwrapped(formula.getContent());
		} catch (UtilEvalError e) {
			FRContext.getLogger().error("error happens at calculating formula " + formula.getContent()
					+ (columnRow == null ? "" : " of cell " + columnRow) + ": " + e.getMessage(), e);
			return null;
		}
	}
}
