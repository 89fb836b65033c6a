/*
 * Groups rows by their value in one column, optionally mapped through a formula first, in one of
 * three modes. Group values and row lists are built side by side in two parallel lists, and each
 * group stores data set row numbers, not positions in rows.
 */
package com.fr.report.cellElement.core;

import com.fr.base.core.ComparatorUtils;
import com.fr.base.core.list.IntList;
import com.fr.data.DataModel;
import com.fr.data.TableDataException;
import com.fr.report.script.Calculator;

import java.util.ArrayList;
import java.util.List;

/**
 * 按值分组. divideMode: 0 (GROUP) 值相同的行为一组, 组按值第一次出现的顺序; 1 (LIST) 不分组,
 * 每行一组; 2 (CONTINUUM) 只有相邻且值相同的行为一组.
 * 例: 值 a, b, a 时 GROUP 为 a(0,2), b(1); LIST 为 a(0), b(1), a(2); CONTINUUM 同 LIST.
 */
public class FunctionGrouper extends RecordGrouper {

	public static final int GROUP = 0;
	public static final int LIST = 1;
	public static final int CONTINUUM = 2;

	private int divideMode = GROUP;
	/**
	 * 自定义的分组公式: 设了时按公式的结果分组 (公式里 $$$ 是这一行的值), 没设时按值本身.
	 */
	private String formula;

	public FunctionGrouper() {
	}

	public FunctionGrouper(int divideMode) {
		this.divideMode = divideMode;
	}

	public int getDivideMode() {
		return divideMode;
	}

	public void setDivideMode(int divideMode) {
		this.divideMode = divideMode;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	/**
	 * 是否按自定义的公式分组.
	 */
	public boolean isCustom() {
		return formula != null && formula.trim().length() > 0;
	}

	private Object groupValue(Object value, Calculator calculator) {
		// Without a formula or a calculator, the raw value is the group key. An evaluation error
		// is logged and also falls back to the raw value, and the pushed namespace is always
		// removed.
		if (!isCustom() || calculator == null) {
			return value;
		}
		com.fr.report.script.CurrentValueNameSpace ns = new com.fr.report.script.CurrentValueNameSpace(value);
		calculator.pushNameSpace(ns);
		try {
			return calculator.evalWithCellUnwrapped(formula);
		} catch (com.fr.report.script.core.parser.UtilEvalError e) {
			com.fr.base.FRContext.getLogger().error(e.getMessage(), e);
			return value;
		} finally {
			calculator.removeNameSpace(ns);
		}
	}

	public Group[] group(DataModel model, int column, int[] rows, Calculator calculator) throws TableDataException {
		List values = new ArrayList();
		List rowLists = new ArrayList();
		for (int i = 0; i < rows.length; i++) {
			Object value = groupValue(column < 0 ? null : model.getValueAt(rows[i], column), calculator);
			int index = -1;
			// GROUP scans every existing group with ComparatorUtils.equals, so its cost grows with
			// the number of distinct values.
			if (divideMode == GROUP) {
				for (int j = 0; j < values.size(); j++) {
					if (ComparatorUtils.equals(values.get(j), value)) {
						index = j;
						break;
					}
				}
			} else if (divideMode == CONTINUUM && values.size() > 0
					&& ComparatorUtils.equals(values.get(values.size() - 1), value)) {
				// CONTINUUM checks only the last group: values a, a, b, a give a(0,1), b(2), a(3).
				index = values.size() - 1;
			}
			// LIST, and any divideMode other than GROUP or CONTINUUM, leaves index at -1 and so
			// opens a new group for every row.
			if (index < 0) {
				values.add(value);
				rowLists.add(new IntList());
				index = values.size() - 1;
			}
			((IntList) rowLists.get(index)).add(rows[i]);
		}
		Group[] groups = new Group[values.size()];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = new Group(values.get(i), ((IntList) rowLists.get(i)).toArray());
		}
		return groups;
	}
}
