/*
 * Holds chart labels and a value grid taken from report cells, indexed as
 * values[series][category].
 */
package com.fr.data.impl;

import com.fr.data.ChartData;

/**
 * 从报表单元格取来的图表数据: 分类名, 系列名, 以及按系列再按分类的值 (values[系列][分类]).
 */
public class ReportChartData implements ChartData {

	private final Object[] categoryNames;
	private final Object[] seriesNames;
	private final Object[][] values;

	public ReportChartData(Object[] categoryNames, Object[] seriesNames, Object[][] values) {
		// Null arrays become empty ones, so the counts are 0 instead of failing.
		this.categoryNames = categoryNames == null ? new Object[0] : categoryNames;
		this.seriesNames = seriesNames == null ? new Object[0] : seriesNames;
		this.values = values == null ? new Object[0][0] : values;
	}

	public int getCategoryLabelCount() {
		return categoryNames.length;
	}

	public Object getCategoryLabel(int index) {
		return categoryNames[index];
	}

	public int getSeriesCount() {
		return seriesNames.length;
	}

	public Object getSeriesLabel(int index) {
		return seriesNames[index];
	}

	public Object getValueAt(int series, int category) {
		// Rows may differ in length: if values[0] has 2 entries, category 3 of series 0 gives null
		// rather than an exception.
		if (series < 0 || series >= values.length || category < 0 || category >= values[series].length) {
			return null;
		}
		return values[series][category];
	}
}
