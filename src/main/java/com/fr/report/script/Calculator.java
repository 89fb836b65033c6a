/*
 * Evaluates formulas against a stack of name spaces, a map of variables and some context state. A
 * name goes to the name spaces from last pushed to first, then falls back to the variables. The
 * static helpers turn cell values into plain values, arrays and numbers. renderTpl and exStatement
 * both rely on the calculator's current context: the current cell, the current report, and the
 * ExTool attribute.
 */
package com.fr.report.script;

import com.fr.base.ColumnRow;
import com.fr.report.CellElement;
import com.fr.report.Report;
import com.fr.report.TableDataSource;
import com.fr.report.cellElement.Formula;
import com.fr.report.script.core.FArray;
import com.fr.report.script.core.parser.ColumnRowRange;
import com.fr.report.script.core.parser.ConditionalOrExpression;
import com.fr.report.script.core.parser.FormulaParser;
import com.fr.report.script.core.parser.UtilEvalError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import antlr.ANTLRException;

/**
 * 公式计算器: 一叠名字空间 (后压入的先问), set 的变量, 附带的属性, 当前单元格位置.
 */
public class Calculator {

	/**
	 * Ordered by push; resolveVariable walks it backwards, so a later push hides an earlier one
	 * for the same name.
	 */
	private final List nameSpaces = new ArrayList();
	/**
	 * Only read after every name space has returned null.
	 */
	private final Map variables = new HashMap();
	/**
	 * Free-form context keyed by any object, such as the ExTool stored under ExTool.TAG that
	 * exStatement reads.
	 */
	private final Map attributes = new HashMap();
	private ColumnRow currentColumnRow;
	private Report currentReport;
	private TableDataSource currentTableDataSource;
	private RowsTableData currentRowsTableData;
	private com.fr.report.ElementCase currentElementCase;

	protected Calculator() {
	}

	public static Calculator createCalculator() {
		return new Calculator();
	}

	public void pushNameSpace(NameSpace nameSpace) {
		nameSpaces.add(nameSpace);
	}

	public boolean removeNameSpace(NameSpace nameSpace) {
		// Removes only the first equal entry and reports whether one was found.
		return nameSpaces.remove(nameSpace);
	}

	public void set(String name, Object value) {
		variables.put(name, value);
	}

	public Object getAttribute(Object key) {
		return attributes.get(key);
	}

	public void setAttribute(Object key, Object value) {
		attributes.put(key, value);
	}

	public ColumnRow getCurrentColumnRow() {
		return currentColumnRow;
	}

	public void setCurrentColumnRow(ColumnRow columnRow) {
		this.currentColumnRow = columnRow;
	}

	/**
	 * 正在计算的表 (公式里的单元格指它的单元格).
	 */
	public Report getCurrentReport() {
		return currentReport;
	}

	public void setCurrentReport(Report report) {
		this.currentReport = report;
	}

	/**
	 * 公式里按名字取数据集的地方.
	 */
	public TableDataSource getCurrentTableDataSource() {
		return currentTableDataSource;
	}

	public void setCurrentTableDataSource(TableDataSource tableDataSource) {
		this.currentTableDataSource = tableDataSource;
	}

	/**
	 * 正在处理的数据集的那些行 (如数据集函数逐行计算时), 没有时为 null.
	 */
	public RowsTableData getCurrentRowsTableData() {
		return currentRowsTableData;
	}

	public void setCurrentRowsTableData(RowsTableData rowsTableData) {
		this.currentRowsTableData = rowsTableData;
	}

	/**
	 * 正在计算的那块表格 (公式里的单元格指它的格子).
	 */
	public com.fr.report.ElementCase getCurrentElementCase() {
		return currentElementCase;
	}

	public void setCurrentElementCase(com.fr.report.ElementCase elementCase) {
		this.currentElementCase = elementCase;
	}

	/**
	 * 把文字里的 ${公式} 换成公式算出的值 (null 换成空串); 算不出时留着原来的 ${公式}.
	 */
	public String renderTpl(String tpl) {
		// Text without "${" comes back as the same instance, with no parsing at all.
		if (tpl == null || tpl.indexOf("${") < 0) {
			return tpl;
		}
		StringBuffer sb = new StringBuffer();
		int from = 0;
		int start;
		while ((start = tpl.indexOf("${", from)) >= 0) {
			// The first '}' ends the formula, so braces cannot nest: in "${a{b}c}" the formula is
			// "a{b".
			int end = tpl.indexOf('}', start + 2);
			if (end < 0) {
				// An unclosed "${" ends the scan, and everything from the previous "from" onward
				// is appended unchanged below.
				break;
			}
			sb.append(tpl, from, start);
			String formula = tpl.substring(start + 2, end);
			try {
				// With "Sum: ${A1}!", where A1 evaluates to 5, the result is "Sum: 5!".
				Object value = evalWithCellUnwrapped(formula);
				sb.append(value == null ? "" : value.toString());
			} catch (UtilEvalError e) {
				// Only UtilEvalError is caught; it restores the text from "${" through "}". Other
				// runtime exceptions propagate to the caller.
				sb.append(tpl, start, end + 1);
			}
			from = end + 1;
		}
		sb.append(tpl.substring(from));
		return sb.toString();
	}

	/**
	 * 公式 (不带开头的 =) 放到 columnRow 这一格时的样子: 里面的单元格区域由属性 ExTool.TAG 下的
	 * ExTool 改写成扩展后结果格的地址; 没有 ExTool 时原样不变. 计算器的当前格改为 columnRow.
	 */
	public String exStatement(ColumnRow columnRow, String statement) {
		if (statement == null) {
			return null;
		}
		// The current cell is set before the ExTool check, so it changes even when the statement
		// comes back unrewritten.
		setCurrentColumnRow(columnRow);
		Object tool = getAttribute(com.fr.report.script.core.ExTool.TAG);
		if (!(tool instanceof com.fr.report.script.core.ExTool)) {
			return statement;
		}
		com.fr.report.script.core.ExTool exTool = (com.fr.report.script.core.ExTool) tool;
		StringBuffer sb = new StringBuffer();
		// The quoted strings and $names match too, but without group 1. They are skipped and
		// appendTail copies them unchanged, so "B2" inside quotes is never rewritten. The
		// lookbehind stops a match inside a name or after '$'. The lookahead rejects a following
		// letter, digit or '(' so a call such as LOG10( is not read as a cell.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(
				"\"[^\"]*\"|'[^']*'|\\$\\w+|(?<![\\w$])([A-Za-z]+\\d+)(?:\\s*:\\s*([A-Za-z]+\\d+))?(?![\\w(])").matcher(statement);
		while (m.find()) {
			if (m.group(1) == null) {
				continue;
			}
			ColumnRowRange range = new ColumnRowRange(new com.fr.report.script.core.parser.ColumnRowLiteral(ColumnRow.valueOf(m.group(1))),
					m.group(2) == null ? null : new com.fr.report.script.core.parser.ColumnRowLiteral(ColumnRow.valueOf(m.group(2))));
			// quoteReplacement keeps any '$' or '\' in the rewritten address from being read as a
			// group reference.
			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(exTool.ex(this, range)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public ConditionalOrExpression parse(String formula) throws com.fr.third.antlr.ANTLRException {
		try {
			return FormulaParser.parse(formula);
		} catch (com.fr.third.antlr.ANTLRException e) {
			// An exception already of the declared type passes through as it is; the other ANTLR
			// type is wrapped with its message and cause.
			throw e;
		} catch (ANTLRException e) {
			throw new com.fr.third.antlr.ANTLRException(e.getMessage(), e);
		}
	}

	/**
	 * 名字依次问各名字空间 (后压入的先问), 都不认识时看 set 的变量.
	 */
	public Object resolveVariable(Object name) {
		for (int i = nameSpaces.size() - 1; i >= 0; i--) {
			Object value = ((NameSpace) nameSpaces.get(i)).getVariable(name, this);
			if (value != null) {
				return value;
			}
		}
		if (name instanceof String) {
			String s = (String) name;
			// The lookup uses the exact key first, and only then the key with its leading "$"
			// toggled: "$x" falls back to "x", and "x" falls back to "$x". A key stored with a
			// null value still returns null here.
			return variables.containsKey(s) ? variables.get(s) : variables.get(s.startsWith("$") ? s.substring(1) : "$" + s);
		}
		return null;
	}

	/**
	 * 计算公式 (可带开头的 =), 结果里的单元格换成它们的值.
	 */
	public Object evalWithCellUnwrapped(String formula) throws UtilEvalError {
		try {
			return evalWithCellUnwrapped(parse(formula));
		} catch (ANTLRException e) {
			// A parse failure caught here becomes a UtilEvalError carrying only the message, which
			// is what renderTpl's handler catches.
			throw new UtilEvalError(e.getMessage());
		}
	}

	public Object evalWithCellUnwrapped(ConditionalOrExpression expression) throws UtilEvalError {
		return unwrap(expression.eval(this));
	}

	/**
	 * 公式里引用的单元格区域 (单个单元格是 to 为 null 的区域), 公式不能解析时为空.
	 */
	public static ColumnRowRange[] relatedColumnRowRangeArray(String formula) {
		List list = new ArrayList();
		// Quoted strings and $names are blanked out first, so "A1+\"B2\"" yields only A1. A null
		// formula gives an empty array.
		String s = formula == null ? "" : formula.replaceAll("\"[^\"]*\"|'[^']*'|\\$\\w+", " ");
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?<![\\w$])([A-Za-z]+\\d+)(?:\\s*:\\s*([A-Za-z]+\\d+))?(?![\\w(])").matcher(s);
		// For "SUM(A1:B3)+C2" this yields two ranges: A1:B3, and C2 with a null to.
		while (m.find()) {
			list.add(new ColumnRowRange(new com.fr.report.script.core.parser.ColumnRowLiteral(ColumnRow.valueOf(m.group(1))),
					m.group(2) == null ? null : new com.fr.report.script.core.parser.ColumnRowLiteral(ColumnRow.valueOf(m.group(2)))));
		}
		return (ColumnRowRange[]) list.toArray(new ColumnRowRange[0]);
	}

	/**
	 * 单元格数组的值: 一个时是它的值, 多个 (或 asArray) 时是值的 FArray.
	 */
	public static Object cv_of_ce_array(CellElement[] cells, boolean asArray) {
		// No cells gives null, not an empty FArray, even when asArray is true.
		if (cells == null || cells.length == 0) {
			return null;
		}
		if (cells.length == 1 && !asArray) {
			// The single-cell case also goes through unwrap, so a Formula in that cell gives its
			// result.
			return unwrap(cells[0]);
		}
		FArray array = new FArray();
		for (int i = 0; i < cells.length; i++) {
			array.add(unwrap(cells[i]));
		}
		return array;
	}

	public static Object unwrap(Object value) {
		if (value instanceof CellElement) {
			// Recursion strips a cell and then its content, so a cell holding a Formula gives the
			// formula's result.
			return unwrap(((CellElement) value).getValue());
		}
		if (value instanceof Formula) {
			return ((Formula) value).getResult();
		}
		if (value instanceof CellElement[]) {
			// A cell array always becomes an FArray here (asArray is true), even when it holds
			// just one cell.
			return cv_of_ce_array((CellElement[]) value, true);
		}
		return value;
	}

	/**
	 * Appends leaf values depth-first in order. Nulls and empty strings are dropped: FArray[1, "",
	 * [2, null]] adds 1 and 2.
	 */
	public static void flatten(Object value, List out) {
		value = unwrap(value);
		if (value instanceof FArray) {
			for (int i = 0; i < ((FArray) value).length(); i++) {
				flatten(((FArray) value).elementAt(i), out);
			}
		} else if (value instanceof Object[]) {
			for (int i = 0; i < ((Object[]) value).length; i++) {
				flatten(((Object[]) value)[i], out);
			}
		} else if (value instanceof Collection) {
			for (Iterator it = ((Collection) value).iterator(); it.hasNext();) {
				flatten(it.next(), out);
			}
		} else if (value != null && !"".equals(value)) {
			out.add(value);
		}
	}

	public static Double toNumber(Object value) {
		value = unwrap(value);
		if (value instanceof Number) {
			return Double.valueOf(((Number) value).doubleValue());
		}
		if (value instanceof String) {
			try {
				// Surrounding spaces are trimmed, so " 12 " gives 12.0. Unparsable text gives
				// null, and so does a non-number, non-string value such as Boolean.
				return Double.valueOf(((String) value).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * 整数结果给 Integer/Long, 其余给 Double.
	 */
	public static Number toResultNumber(double d) {
		// Whole values under 1e15 become integers: 3.0 gives Integer 3, 3e10 gives Long
		// 30000000000, and 2.5, 1e15 and NaN stay Double, since NaN never equals rint.
		if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
			long l = (long) d;
			// The int cast round-trips only when the value fits in 32 bits; anything larger stays
			// a Long.
			return l == (int) l ? (Number) Integer.valueOf((int) l) : (Number) Long.valueOf(l);
		}
		return Double.valueOf(d);
	}
}
