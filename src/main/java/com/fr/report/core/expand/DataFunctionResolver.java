/*
 * Answers data-set functions in formulas against a DataModel that the subclass looks up by name.
 * Each resolve method returns null when no model exists and turns column arguments into zero-based
 * indexes through columnOf. The group and select variants share collect. It can filter rows with
 * the condition argument, evaluated under a row name space pushed on the shared calculator, and
 * then reads values in row order. Data and evaluation errors are logged and turned into null,
 * empty arrays or partial results instead of exceptions.
 */
package com.fr.report.core.expand;

import com.fr.base.FRContext;
import com.fr.base.core.ComparatorUtils;
import com.fr.data.DataModel;
import com.fr.data.TableDataException;
import com.fr.data.util.function.CurrentContextDataSetFunction;
import com.fr.report.script.Calculator;
import com.fr.report.script.SingleRowNameSpace;
import com.fr.report.script.core.FArray;
import com.fr.report.script.core.parser.ConditionalOrExpression;
import com.fr.report.script.core.parser.UtilEvalError;

import java.util.ArrayList;
import java.util.List;

/**
 * 扩展时公式里的数据集函数. 数据集的结果由 getDataModel 给出; group 与 select 只看当前格子所在的行
 * (getContextRows), xgroup 与 xselect 看全部行. 参数: 第一个是列 (列名, 或从1起的列号), 第二个
 * (可省) 是对每行算的条件. group 给去重后的值 (按第一次出现的顺序), select 给逐行的值.
 * value(行, 列) 的行从1起; column(列) 给当前各行在这一列的值.
 */
public abstract class DataFunctionResolver extends CurrentContextDataSetFunction {

	protected final Calculator calculator;

	protected DataFunctionResolver(Calculator calculator) {
		this.calculator = calculator;
	}

	/**
	 * 名为 dsName 的数据集的结果, 没有这个数据集时为 null.
	 */
	protected abstract DataModel getDataModel(String dsName);

	/**
	 * 当前格子所在的各行.
	 */
	protected abstract int[] getContextRows(DataModel model);

	/**
	 * 数据集的全部行.
	 */
	protected int[] getAllRows(DataModel model) {
		try {
			// getRowCount can throw; the error is then logged and an empty row array is returned,
			// so the function sees no rows.
			int[] rows = new int[model.getRowCount()];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = i;
			}
			return rows;
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return new int[0];
		}
	}

	public Object resolveFunction(String dsName, ConditionalOrExpression[] ps, char methodName) {
		DataModel model = getDataModel(dsName);
		// Only 'G' asks for distinct values; any other character yields one value per row.
		return model == null ? null : collect(model, dsName, ps, getContextRows(model), methodName == 'G');
	}

	public Object resolveXFunction(String dsName, ConditionalOrExpression[] ps, char methodName) {
		DataModel model = getDataModel(dsName);
		return model == null ? null : collect(model, dsName, ps, getAllRows(model), methodName == 'G');
	}

	public Object resolveColumnCount(String dsName, ConditionalOrExpression[] ps) {
		DataModel model = getDataModel(dsName);
		try {
			return model == null ? null : Integer.valueOf(model.getColumnCount());
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return null;
		}
	}

	public Object resolveColumnName(String dsName, ConditionalOrExpression[] ps) {
		DataModel model = getDataModel(dsName);
		// A missing model sets the column to -1, so the null check below also covers the model.
		int column = model == null ? -1 : columnOf(model, ps, 0);
		try {
			return column < 0 ? null : model.getColumnName(column);
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return null;
		}
	}

	public Object resolveColumn(String dsName, ConditionalOrExpression[] ps) {
		DataModel model = getDataModel(dsName);
		int column = model == null ? -1 : columnOf(model, ps, 0);
		if (column < 0) {
			return null;
		}
		int[] rows = getContextRows(model);
		try {
			// A single context row gives a bare value rather than an array; zero rows give an
			// empty FArray.
			if (rows.length == 1) {
				return model.getValueAt(rows[0], column);
			}
			FArray array = new FArray();
			for (int i = 0; i < rows.length; i++) {
				array.add(model.getValueAt(rows[i], column));
			}
			return array;
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return null;
		}
	}

	public Object resolveValue(String dsName, ConditionalOrExpression[] ps) {
		DataModel model = getDataModel(dsName);
		if (model == null || ps == null || ps.length < 2) {
			return null;
		}
		// The row argument is one-based, so 3 reads row index 2. A non-numeric result becomes
		// null, then -1, and the call gives null.
		Double row = Calculator.toNumber(eval(ps[0]));
		int column = columnOf(model, ps, 1);
		try {
			int r = row == null ? -1 : row.intValue() - 1;
			// hasRow is checked before the read, so a row past the end gives null instead of a
			// data error.
			return column < 0 || r < 0 || !model.hasRow(r) ? null : model.getValueAt(r, column);
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * rows 里满足条件的行在那一列的值; distinct 时去掉重复的.
	 */
	private Object collect(DataModel model, String dsName, ConditionalOrExpression[] ps, int[] rows, boolean distinct) {
		int column = columnOf(model, ps, 0);
		if (column < 0) {
			return new FArray();
		}
		// The condition is optional; without it every passed row is kept.
		if (ps.length > 1 && ps[1] != null) {
			// The name space is pushed so the condition can resolve column names of this data set,
			// and it is removed in finally so the calculator's stack is restored even when
			// filtering throws.
			SingleRowNameSpace ns = new SingleRowNameSpace(model, -1, dsName);
			calculator.pushNameSpace(ns);
			try {
				rows = fn_source_filter(ps[1], rows, ns, calculator);
			} finally {
				calculator.removeNameSpace(ns);
			}
		}
		List values = new ArrayList();
		try {
			for (int i = 0; i < rows.length; i++) {
				Object value = model.getValueAt(rows[i], column);
				if (distinct && containsValue(values, value)) {
					continue;
				}
				values.add(value);
			}
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
		return new FArray(values);
	}

	/**
	 * This is a linear scan with ComparatorUtils.equals, so distinct collection keeps
	 * first-occurrence order, e.g. A, B, A, C gives A, B, C, at a cost quadratic in the number of
	 * rows.
	 */
	private static boolean containsValue(List values, Object value) {
		for (int i = 0; i < values.size(); i++) {
			if (ComparatorUtils.equals(values.get(i), value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 第 index 个参数所指的列 (列名或从1起的列号), 没有这一列时为 -1.
	 */
	private int columnOf(DataModel model, ConditionalOrExpression[] ps, int index) {
		if (ps == null || ps.length <= index) {
			return -1;
		}
		Object value = eval(ps[index]);
		try {
			if (value instanceof Number) {
				// Numbers are one-based column positions truncated by intValue, so 2 or 2.7 both
				// mean index 1; 0 or anything past the column count gives -1.
				int column = ((Number) value).intValue() - 1;
				return column >= 0 && column < model.getColumnCount() ? column : -1;
			}
			// Any non-numeric value is looked up by its string form as a column name.
			return value == null ? -1 : model.getColumnIndex(value.toString());
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return -1;
		}
	}

	private Object eval(ConditionalOrExpression expression) {
		try {
			// A null expression yields null without calling the calculator.
			return expression == null ? null : calculator.evalWithCellUnwrapped(expression);
		} catch (UtilEvalError e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return null;
		}
	}
}
