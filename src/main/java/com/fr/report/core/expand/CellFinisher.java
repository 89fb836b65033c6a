/*
 * Runs after expansion. finish settles one formula cell: it computes any missing result and
 * decides whether the cell keeps the Formula or its value. finishElementCase clears the
 * calculator's current cell and replaces the formula of each float element with its evaluated
 * value. CellGrid calls finish for each cell and finishElementCase once at the end.
 */
package com.fr.report.core.expand;

import com.fr.base.ColumnRow;
import com.fr.base.FRContext;
import com.fr.report.AbstractResultElementCase;
import com.fr.report.CellElement;
import com.fr.report.FloatElement;
import com.fr.report.cellElement.Formula;
import com.fr.report.core.PageCalObj;
import com.fr.report.script.Calculator;
import com.fr.report.script.core.parser.UtilEvalError;

import java.util.Iterator;

/**
 * 扩展完后收拾结果格子与结果表格.
 */
public class CellFinisher {

	private CellFinisher() {
	}

	/**
	 * 收拾一个扩展出的格子 (计算器的当前格先设为它). 格子里的公式还没有结果时现在算; 要到分页时才能算的
	 * (结果为 PageCalObj.MARK) 留着. keepFormula 为 false 且公式不要求保留时, 值换成公式的结果.
	 * published (结果要发到网页) 时, 结果为 null 的保留公式显示为空串.
	 */
	public static void finish(CellElement cell, Calculator calculator, boolean keepFormula, boolean published) {
		if (cell == null) {
			return;
		}
		// The current cell is set before the type check, so non-formula cells also move the
		// calculator.
		calculator.setCurrentColumnRow(ColumnRow.valueOf(cell.getColumn(), cell.getRow()));
		Object value = cell.getValue();
		if (!(value instanceof Formula)) {
			return;
		}
		Formula formula = (Formula) value;
		if (formula.getResult() == PageCalObj.MARK) {
			return;
		}
		// A result computed earlier is reused; a failed evaluation is logged and leaves the result
		// null.
		if (formula.getResult() == null) {
			try {
				formula.setResult(calculator.evalWithCellUnwrapped(formula.getContent()));
			} catch (UtilEvalError e) {
				FRContext.getLogger().error("error happens at calculating formula " + formula.getContent()
						+ " of cell " + ColumnRow.valueOf(cell.getColumn(), cell.getRow()) + ": " + e.getMessage(), e);
			}
		}
		// Example: in page mode keepFormula is false, so an unreserved formula turns into its
		// plain result, which is null after an evaluation error.
		if (!keepFormula && !formula.isReserveInResult()) {
			cell.setValue(formula.getResult());
		} else if (published && formula.getResult() == null) {
			formula.setResult("");
		}
	}

	/**
	 * 收拾结果表格: 还放着公式的悬浮元素换成公式算出的值, 计算器不再指着某一格.
	 */
	public static void finishElementCase(AbstractResultElementCase ec, Calculator calculator) {
		calculator.setCurrentColumnRow(null);
		for (Iterator it = ec.floatIterator(); it.hasNext();) {
			FloatElement fe = (FloatElement) it.next();
			if (fe.getValue() instanceof Formula) {
				Formula formula = (Formula) fe.getValue();
				try {
					// If evaluation fails, the failure is logged and the float keeps its Formula
					// as its value.
					fe.setValue(calculator.evalWithCellUnwrapped(formula.getContent()));
				} catch (UtilEvalError e) {
					FRContext.getLogger().error("error happens at calculating formula " + formula.getContent()
							+ " of float " + fe.getName() + ": " + e.getMessage(), e);
				}
			}
		}
	}
}
