/*
 * Turns a parsed data-set call into a call on one of six abstract resolve methods, chosen by the
 * lower-cased function name. It also gives subclasses two helpers that evaluate a formula once per
 * row. Both helpers move the shared SingleRowNameSpace to each row before evaluating, so the
 * calculator has to read its row from that name space. Both leave the name space on the last row
 * they processed.
 */
package com.fr.data.util.function;

import com.fr.base.FRContext;
import com.fr.data.DataModel;
import com.fr.report.script.Calculator;
import com.fr.report.script.SingleRowNameSpace;
import com.fr.report.script.core.parser.ConditionalOrExpression;
import com.fr.report.script.core.parser.DatasetFunctionCall;
import com.fr.report.script.core.parser.UtilEvalError;

import java.util.ArrayList;
import java.util.List;

/**
 * 公式里的数据集函数 (ds1.group(...), ds1.select(...) 等): 按函数名分给各 resolve 方法, 由扩展器实现.
 * group 与 select 取随父格过滤后的行, xgroup 与 xselect 取数据集的全部行 ('G' 分组, 'S' 逐行);
 * value(行, 列) 取一个值, column(列) 取当前格对应的行在这一列的值, getColumnCount() 与 getColumnName(序号)
 * 给出列的信息.
 */
public abstract class DataSetFunction {

	public abstract Object resolveFunction(String dsName, ConditionalOrExpression[] ps, char methodName);

	public abstract Object resolveXFunction(String dsName, ConditionalOrExpression[] ps, char methodName);

	public abstract Object resolveColumnCount(String dsName, ConditionalOrExpression[] ps);

	public abstract Object resolveColumnName(String dsName, ConditionalOrExpression[] ps);

	public abstract Object resolveColumn(String dsName, ConditionalOrExpression[] ps);

	public abstract Object resolveValue(String dsName, ConditionalOrExpression[] ps);

	/**
	 * 不认识的函数名给 null.
	 */
	public Object resolveDatasetFunction(DatasetFunctionCall call) {
		// Matching ignores case, so "Group" and "GROUP" both reach resolveFunction with 'G'. A
		// null name becomes "" and falls through to the final null.
		String fn = call.getFnName() == null ? "" : call.getFnName().toLowerCase();
		String dsName = call.getDsName();
		ConditionalOrExpression[] ps = call.getParameters();
		if ("group".equals(fn)) {
			return resolveFunction(dsName, ps, 'G');
		} else if ("select".equals(fn)) {
			return resolveFunction(dsName, ps, 'S');
		} else if ("xgroup".equals(fn)) {
			return resolveXFunction(dsName, ps, 'G');
		} else if ("xselect".equals(fn)) {
			return resolveXFunction(dsName, ps, 'S');
		} else if ("value".equals(fn)) {
			return resolveValue(dsName, ps);
		} else if ("column".equals(fn)) {
			return resolveColumn(dsName, ps);
		} else if ("getcolumncount".equals(fn)) {
			return resolveColumnCount(dsName, ps);
		} else if ("getcolumnname".equals(fn)) {
			return resolveColumnName(dsName, ps);
		}
		return null;
	}

	/**
	 * 留下 rows 中使 condition 为 TRUE 的行 (各行在 nameSpace 里逐个算). 条件为 null 时全留;
	 * 算不出的行记日志后去掉.
	 */
	protected int[] fn_source_filter(ConditionalOrExpression condition, int[] rows, SingleRowNameSpace nameSpace,
			Calculator calculator) {
		// A null condition returns the same array that was passed in, not a copy, so callers must
		// not change it in place.
		if (condition == null) {
			return rows;
		}
		List kept = new ArrayList();
		for (int i = 0; i < rows.length; i++) {
			nameSpace.setRowIndex(rows[i]);
			try {
				// A row is kept only when the result equals Boolean.TRUE; false, null or a
				// non-Boolean value drops it. For example, rows {3, 5, 8} with the condition true
				// only on row 5 give {5}.
				if (Boolean.TRUE.equals(calculator.evalWithCellUnwrapped(condition))) {
					kept.add(Integer.valueOf(rows[i]));
				}
			} catch (UtilEvalError e) {
				// The failing row is left out and the loop goes on, so one bad row does not stop
				// the filter. Kept rows stay in their input order.
				FRContext.getLogger().error("error happens at filter " + condition + ": " + e.getMessage(), e);
			}
		}
		int[] result = new int[kept.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer) kept.get(i)).intValue();
		}
		return result;
	}

	/**
	 * expression 在 rows 各行上的值 (各行在 nameSpace 里逐个算), 与 rows 一一对应; 算不出的为 null.
	 */
	protected Object[] fn_cc_ex_result(ConditionalOrExpression expression, int[] rows, DataModel dataModel,
			SingleRowNameSpace nameSpace, Calculator calculator) {
		Object[] values = new Object[rows.length];
		for (int i = 0; i < rows.length; i++) {
			nameSpace.setRowIndex(rows[i]);
			try {
				// A null expression gives null for every row. A row whose evaluation fails also
				// stays null, because the new array starts filled with nulls, so the result always
				// has the same length as rows.
				values[i] = expression == null ? null : calculator.evalWithCellUnwrapped(expression);
			} catch (UtilEvalError e) {
				FRContext.getLogger().error("error happens at calculate " + expression + ": " + e.getMessage(), e);
			}
		}
		return values;
	}
}
