/*
 * Base for chart plot kinds. defaultChartData gives data with no categories or series, and clone
 * is a shallow copy.
 */
package com.fr.chart.plot;

import com.fr.data.ChartData;
import com.fr.data.impl.ReportChartData;

/**
 * 图表的绘图区: 画哪种图. 没有数据时用 defaultChartData (没有分类与系列).
 */
public abstract class Plot implements Cloneable {

	public ChartData defaultChartData() {
		return new ReportChartData(new Object[0], new Object[0], new Object[0][0]);
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
