/*
 * Resolves cell references for a calculator against the stored cells of its current report. A
 * single reference, or a range with no end, yields one cell's value, and a two-ended range yields
 * an FArray. A formula cell is evaluated when asked for, with the calculator moved to that cell. A
 * set kept under a calculator attribute marks the cells being evaluated, so a circular reference
 * yields null. Any other name, or a missing current report, yields null.
 */
package com.fr.report.core;

import com.fr.base.ColumnRow;
import com.fr.report.CellElement;
import com.fr.report.ElementCase;
import com.fr.report.Report;
import com.fr.report.TemplateElementCase;
import com.fr.report.cellElement.Formula;
import com.fr.report.script.AbstractNameSpace;
import com.fr.report.script.Calculator;
import com.fr.report.script.core.FArray;
import com.fr.report.script.core.parser.ColumnRowRange;
import com.fr.report.script.core.parser.UtilEvalError;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 单元格按它在计算器当前表 (Calculator.getCurrentReport) 里的值作名字空间, 不扩展:
 * A1 是这个单元格的值 (公式时算出它的值), A1:B3 是区域里各单元格的值 (FArray).
 */
public class SimpleCellValueNameSpace extends AbstractNameSpace {

	private static final SimpleCellValueNameSpace INSTANCE = new SimpleCellValueNameSpace();
	// 计算器属性: 正在计算公式的单元格, 防止公式互相引用时无限计算
	private static final Object EVALUATING = new Object();

	private SimpleCellValueNameSpace() {
	}

	public static SimpleCellValueNameSpace getInstance() {
		return INSTANCE;
	}

	public Object getVariable(Object name, Calculator calculator) {
		Report report = calculator.getCurrentReport();
		if (report == null) {
			return null;
		}
		if (name instanceof ColumnRow) {
			return cellValue(report, (ColumnRow) name, calculator);
		}
		if (name instanceof ColumnRowRange) {
			ColumnRowRange range = (ColumnRowRange) name;
			ColumnRow from = range.getFrom().getTargetColumnRow();
			ColumnRow to = range.getTo() == null ? from : range.getTo().getTargetColumnRow();
			if (range.getTo() == null) {
				return cellValue(report, from, calculator);
			}
			FArray array = new FArray();
			// Rows form the outer loop, so A1:B2 gives A1, B1, A2, B2; min and max order the
			// corners, so B2:A1 gives the same array.
			for (int row = Math.min(from.row, to.row); row <= Math.max(from.row, to.row); row++) {
				for (int column = Math.min(from.column, to.column); column <= Math.max(from.column, to.column); column++) {
					CellElement cell = cellAt(report, column, row);
					// A cell is added only at its own anchor position, so a merged cell appears
					// once. Empty positions add nothing, so the array can hold fewer entries than
					// the area has positions.
					if (cell != null && cell.getColumn() == column && cell.getRow() == row) {
						array.add(cellValue(report, ColumnRow.valueOf(column, row), calculator));
					}
				}
			}
			return array;
		}
		return null;
	}

	private static Object cellValue(Report report, ColumnRow columnRow, Calculator calculator) {
		CellElement cell = cellAt(report, columnRow.column, columnRow.row);
		if (cell == null) {
			return null;
		}
		Object value = cell.getValue();
		if (!(value instanceof Formula)) {
			return value;
		}
		Set evaluating = (Set) calculator.getAttribute(EVALUATING);
		if (evaluating == null) {
			evaluating = new HashSet();
			calculator.setAttribute(EVALUATING, evaluating);
		}
		// The guard key is the cell's anchor, so references to any position inside one merged cell
		// share a single entry.
		ColumnRow key = ColumnRow.valueOf(cell.getColumn(), cell.getRow());
		if (!evaluating.add(key)) {
			return null;
		}
		// finally restores the earlier current cell and removes the key, so a later reference that
		// is not circular evaluates the cell again; an evaluation error yields null without
		// logging.
		ColumnRow oldColumnRow = calculator.getCurrentColumnRow();
		try {
			calculator.setCurrentColumnRow(key);
			return calculator.evalWithCellUnwrapped(((Formula) value).getContent());
		} catch (UtilEvalError e) {
			return null;
		} finally {
			calculator.setCurrentColumnRow(oldColumnRow);
			evaluating.remove(key);
		}
	}

	private static CellElement cellAt(Report report, int column, int row) {
		if (report instanceof TemplateElementCase) {
			return ((TemplateElementCase) report).getTemplateCellElement(column, row);
		}
		// Other cases are scanned in order, and the first cell whose span covers the position is
		// returned.
		if (report instanceof ElementCase) {
			for (Iterator it = ((ElementCase) report).cellIterator(); it.hasNext();) {
				CellElement cell = (CellElement) it.next();
				if (column >= cell.getColumn() && column < cell.getColumn() + cell.getColumnSpan()
						&& row >= cell.getRow() && row < cell.getRow() + cell.getRowSpan()) {
					return cell;
				}
			}
		}
		return null;
	}
}
