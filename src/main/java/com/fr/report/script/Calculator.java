package com.fr.report.script;

import com.fr.base.ColumnRow;
import com.fr.report.CellElement;
import com.fr.report.Report;
import com.fr.report.TableDataSource;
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

	private final List nameSpaces = new ArrayList();
	private final Map variables = new HashMap();
	private final Map attributes = new HashMap();
	private ColumnRow currentColumnRow;
	private Report currentReport;
	private TableDataSource currentTableDataSource;

	protected Calculator() {
	}

	public static Calculator createCalculator() {
		return new Calculator();
	}

	public void pushNameSpace(NameSpace nameSpace) {
		nameSpaces.add(nameSpace);
	}

	public boolean removeNameSpace(NameSpace nameSpace) {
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

	public ConditionalOrExpression parse(String formula) throws ANTLRException {
		return FormulaParser.parse(formula);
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
		String s = formula == null ? "" : formula.replaceAll("\"[^\"]*\"|'[^']*'|\\$\\w+", " ");
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?<![\\w$])([A-Za-z]+\\d+)(?:\\s*:\\s*([A-Za-z]+\\d+))?(?![\\w(])").matcher(s);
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
		if (cells == null || cells.length == 0) {
			return null;
		}
		if (cells.length == 1 && !asArray) {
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
			return unwrap(((CellElement) value).getValue());
		}
		if (value instanceof CellElement[]) {
			return cv_of_ce_array((CellElement[]) value, true);
		}
		return value;
	}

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
		if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
			long l = (long) d;
			return l == (int) l ? (Number) Integer.valueOf((int) l) : (Number) Long.valueOf(l);
		}
		return Double.valueOf(d);
	}
}
