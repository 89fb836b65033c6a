/*
 * Wraps another ChartData and caps the category and series counts it reports, while passing label
 * and value lookups through unchanged.
 */
package com.fr.data.impl;

import com.fr.data.ChartData;

/**
 * 只取前几个的图表数据: topCate 不小于 0 时只要前 topCate 个分类, topValue 不小于 0 时只要前 topValue
 * 个系列; 为 -1 时不限. data 为 null 时没有数据.
 */
public class TopChartData implements ChartData {

	private final ChartData data;
	private final int topCate;
	private final int topValue;

	public TopChartData(ChartData data, int topCate, int topValue) {
		this.data = data;
		this.topCate = topCate;
		this.topValue = topValue;
	}

	public int getCategoryLabelCount() {
		int count = data == null ? 0 : data.getCategoryLabelCount();
		// With 10 categories, topCate 3 gives 3, topCate 0 gives 0, and topCate -1 gives all 10.
		return topCate < 0 ? count : Math.min(count, topCate);
	}

	public Object getCategoryLabel(int index) {
		// Indexes are not remapped, so the categories kept are the first topCate ones.
		return data.getCategoryLabel(index);
	}

	public int getSeriesCount() {
		int count = data == null ? 0 : data.getSeriesCount();
		return topValue < 0 ? count : Math.min(count, topValue);
	}

	public Object getSeriesLabel(int index) {
		return data.getSeriesLabel(index);
	}

	public Object getValueAt(int series, int category) {
		return data.getValueAt(series, category);
	}
}
