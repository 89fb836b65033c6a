/*
 * Groups the charts shown at one report location with their data definition and linked-chart
 * hyperlinks. Rendering goes through the selected chart. dealFormula turns formula titles into
 * values, dealChartTableData asks the filter definition for data, and createChartPainter pairs the
 * selected chart with that data at a pixel size. clone copies the chart list, the filter
 * definition and each hyperlink, so edits to a copy do not reach the original.
 */
package com.fr.chart;

import com.fr.base.FRContext;
import com.fr.data.ChartData;
import com.fr.data.core.define.FilterDefinition;
import com.fr.report.cellElement.Formula;
import com.fr.report.js.ChartHyperlink;
import com.fr.report.script.Calculator;
import com.fr.report.script.core.parser.UtilEvalError;

import java.util.ArrayList;
import java.util.List;

/**
 * 单元格或悬浮元素里的图表: 若干个图表 (显示选中的那个), 数据从哪里来, 点击时联动的别的图表,
 * 以及它在表上的位置 (如 "B3" 或悬浮元素名).
 */
public class ChartCollection implements Cloneable {

	private List charts = new ArrayList();
	private int selectedIndex;
	private FilterDefinition filterDefinition;
	/**
	 * Never null after construction or after setChartHyperlink, so clone and callers can read its
	 * length without a check.
	 */
	private ChartHyperlink[] chartHyperlinks = new ChartHyperlink[0];
	private String locationString;

	public ChartCollection() {
	}

	public ChartCollection(Chart chart) {
		addChart(chart);
	}

	public void addChart(Chart chart) {
		// Null charts are dropped, so every list entry can be cast and used without a null check,
		// as dealFormula and clone do.
		if (chart != null) {
			charts.add(chart);
		}
	}

	public int getChartSize() {
		return charts.size();
	}

	public Chart getChart(int index) {
		return (Chart) charts.get(index);
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/**
	 * 选中的图表; 选中的序号越界时为第一个, 没有图表时为 null.
	 */
	public Chart getSelectedChart() {
		if (charts.isEmpty()) {
			return null;
		}
		// For example, with two charts an index of 5 or -1 falls back to chart 0. The stored index
		// itself is left unchanged.
		return (Chart) charts.get(selectedIndex >= 0 && selectedIndex < charts.size() ? selectedIndex : 0);
	}

	public FilterDefinition getFilterDefinition() {
		return filterDefinition;
	}

	public void setFilterDefinition(FilterDefinition filterDefinition) {
		this.filterDefinition = filterDefinition;
	}

	public ChartHyperlink[] getChartHyperlink() {
		return chartHyperlinks;
	}

	public void setChartHyperlink(ChartHyperlink[] chartHyperlinks) {
		this.chartHyperlinks = chartHyperlinks == null ? new ChartHyperlink[0] : chartHyperlinks;
	}

	public String getLocationString() {
		return locationString;
	}

	public void setLocationString(String locationString) {
		this.locationString = locationString;
	}

	/**
	 * 各图表中是公式的标题换成算出的值. 算不出时记日志, 标题留着公式.
	 */
	public void dealFormula(Calculator calculator) {
		for (int i = 0; i < charts.size(); i++) {
			Chart chart = (Chart) charts.get(i);
			if (chart.getTitle() instanceof Formula) {
				try {
					// On success the title becomes the evaluated value. A later call then skips
					// it, because it is no longer a Formula.
					chart.setTitle(calculator.evalWithCellUnwrapped(((Formula) chart.getTitle()).getContent()));
				} catch (UtilEvalError e) {
					FRContext.getLogger().error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * 取自数据集的图表数据 (见 FilterDefinition.createChartData); 没有数据定义或数据取自单元格时为 null.
	 */
	public ChartData dealChartTableData(Calculator calculator, boolean newChart) {
		return filterDefinition == null ? null : filterDefinition.createChartData(calculator, newChart);
	}

	public ChartPainter createChartPainter(ChartData chartData, int width, int height) {
		return new ChartPainter(getSelectedChart(), chartData, width, height);
	}

	/**
	 * 图表与联动都另复制一份.
	 */
	public Object clone() throws CloneNotSupportedException {
		ChartCollection cloned = (ChartCollection) super.clone();
		cloned.charts = new ArrayList();
		for (int i = 0; i < charts.size(); i++) {
			cloned.charts.add(((Chart) charts.get(i)).clone());
		}
		if (filterDefinition != null) {
			cloned.filterDefinition = (FilterDefinition) filterDefinition.clone();
		}
		cloned.chartHyperlinks = new ChartHyperlink[chartHyperlinks.length];
		for (int i = 0; i < chartHyperlinks.length; i++) {
			cloned.chartHyperlinks[i] = chartHyperlinks[i] == null ? null : (ChartHyperlink) chartHyperlinks[i].clone();
		}
		return cloned;
	}
}
