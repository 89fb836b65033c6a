/*
 * Collapses all given rows into one group whose value is an aggregate of one column, with the
 * function chosen by name.
 */
package com.fr.report.cellElement.core;

import com.fr.base.core.ComparatorUtils;
import com.fr.data.DataModel;
import com.fr.data.TableDataException;
import com.fr.report.script.Calculator;

/**
 * 汇总: 不分组, 全部行为一组, 组的值是这些行在这一列上的汇总 (SUM 求和, COUNT 个数, AVERAGE 平均,
 * MAX 最大, MIN 最小). 没有行时没有组. 求和与平均只算能当数的值; 空值不计数.
 * 例: 值 1, 2, null 时 SUM 为 3, COUNT 为 2, AVERAGE 为 1.5.
 */
public class SummaryGrouper extends RecordGrouper {

	public static final String SUM = "SUM";
	public static final String COUNT = "COUNT";
	public static final String AVERAGE = "AVERAGE";
	public static final String MAX = "MAX";
	public static final String MIN = "MIN";

	private String function = SUM;

	public SummaryGrouper() {
	}

	public SummaryGrouper(String function) {
		setFunction(function);
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		// The name is upper-cased, so "sum" works; null becomes SUM, and a name that matches no
		// function falls through to the SUM branch in group.
		this.function = function == null ? SUM : function.toUpperCase();
	}

	public Group[] group(DataModel model, int column, int[] rows, Calculator calculator) throws TableDataException {
		if (rows == null || rows.length == 0) {
			return new Group[0];
		}
		double sum = 0;
		int numbers = 0;
		int count = 0;
		Object best = null;
		for (int i = 0; i < rows.length; i++) {
			Object value = column < 0 ? null : model.getValueAt(rows[i], column);
			// Null values are skipped entirely. Any other value counts for COUNT even when it is
			// not numeric, and a negative column makes every value null.
			if (value == null) {
				continue;
			}
			count++;
			Double d = Calculator.toNumber(value);
			if (d != null) {
				sum += d.doubleValue();
				numbers++;
			}
			// Numbers compare as Doubles and other values as themselves through ComparatorUtils;
			// best tracks the maximum only for MAX and the minimum otherwise.
			Object comparable = d != null ? (Object) d : value;
			if (best == null) {
				best = comparable;
			} else {
				int c = ComparatorUtils.compare(comparable, best);
				if (MAX.equals(function) ? c > 0 : c < 0) {
					best = comparable;
				}
			}
		}
		Object result;
		if (COUNT.equals(function)) {
			result = Integer.valueOf(count);
		} else if (AVERAGE.equals(function)) {
			// AVERAGE is null when no value converts to a number.
			result = numbers == 0 ? null : Calculator.toResultNumber(sum / numbers);
		} else if (MAX.equals(function) || MIN.equals(function)) {
			result = best instanceof Double ? Calculator.toResultNumber(((Double) best).doubleValue()) : best;
		} else {
			result = Calculator.toResultNumber(sum);
		}
		// The group gets a copy of rows, not the caller's array.
		return new Group[] {new Group(result, rows.clone())};
	}
}
