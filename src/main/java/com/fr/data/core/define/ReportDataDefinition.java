/*
 * Describes chart data taken from report cells: a category name and a list of series, each a plain
 * value or a formula. It also holds top-N limits, where -1 means no limit. It inherits a
 * createChartData that yields null. calculateChartDataDefinition turns any single definition into
 * an FArray, so callers handle single values and ranges the same way.
 */
package com.fr.data.core.define;

import com.fr.base.FRContext;
import com.fr.report.cellElement.Formula;
import com.fr.report.script.Calculator;
import com.fr.report.script.core.FArray;
import com.fr.report.script.core.parser.UtilEvalError;

import java.util.ArrayList;
import java.util.List;

/**
 * 取自单元格的图表数据: 分类名, 各系列的名与值, 各是一个值或公式 (如 =A2:A10). topCate 与 topValue
 * 为只取前几个分类与系列 (-1 不限).
 */
public class ReportDataDefinition extends FilterDefinition {

	private Object categoryName;
	private List<SeriesDefinition> seriesList = new ArrayList<SeriesDefinition>();
	private int topCate = -1;
	private int topValue = -1;

	public Object getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(Object categoryName) {
		this.categoryName = categoryName;
	}

	public List<SeriesDefinition> getSeriesList() {
		return seriesList;
	}

	public void addSeriesDefinition(SeriesDefinition definition) {
		seriesList.add(definition);
	}

	public int getTopCate() {
		return topCate;
	}

	public void setTopCate(int topCate) {
		this.topCate = topCate;
	}

	public int getTopValue() {
		return topValue;
	}

	public void setTopValue(int topValue) {
		this.topValue = topValue;
	}

	/**
	 * 定义的值: 公式算出的结果 (单元格引用给出格子或格子数组, 不取格子的值), 其它原样;
	 * 结果是 FArray 时就是它, 否则包成只有一个元素的 FArray. 公式算不出时记日志, 给空的 FArray.
	 */
	public static FArray calculateChartDataDefinition(Object definition, Calculator calculator) {
		Object value = definition;
		if (definition instanceof Formula) {
			try {
				// The formula text is parsed and evaluated against the calculator. A parse error
				// (ANTLRException) or an evaluation error is logged and yields an empty FArray.
				value = calculator.parse(((Formula) definition).getContent()).eval(calculator);
			} catch (UtilEvalError e) {
				FRContext.getLogger().error(e.getMessage(), e);
				return new FArray();
			} catch (antlr.ANTLRException e) {
				FRContext.getLogger().error(e.getMessage(), e);
				return new FArray();
			}
		}
		if (value instanceof FArray) {
			return (FArray) value;
		}
		FArray array = new FArray();
		// A null definition or a null result gives an empty FArray rather than one holding null.
		if (value != null) {
			array.add(value);
		}
		return array;
	}

	public Object clone() throws CloneNotSupportedException {
		ReportDataDefinition cloned = (ReportDataDefinition) super.clone();
		// The copy gets its own series list, but the SeriesDefinition objects in it are shared
		// with the original.
		cloned.seriesList = new ArrayList<SeriesDefinition>(seriesList);
		return cloned;
	}

	/**
	 * 一个 (或一组) 系列: 系列名与值, 各是一个值或公式.
	 */
	public static class SeriesDefinition {
		private Object seriesName;
		private Object value;

		public SeriesDefinition(Object seriesName, Object value) {
			this.seriesName = seriesName;
			this.value = value;
		}

		public Object getSeriesName() {
			return seriesName;
		}

		public Object getValue() {
			return value;
		}
	}
}
