/*
 * Holds a chart's title and its plot. clone also copies the plot, so a copy can change its plot
 * independently, while the title object stays shared.
 */
package com.fr.chart;

import com.fr.chart.plot.Plot;

/**
 * 一个图表: 标题与绘图区 (画哪种图).
 */
public class Chart implements Cloneable {

	private Object title;
	private Plot plot;

	public Chart(Plot plot) {
		this.plot = plot;
	}

	/**
	 * 标题, 可以是公式 (ChartCollection.dealFormula 时算出).
	 */
	public Object getTitle() {
		return title;
	}

	public void setTitle(Object title) {
		this.title = title;
	}

	public Plot getPlot() {
		return plot;
	}

	public void setPlot(Plot plot) {
		this.plot = plot;
	}

	public Object clone() throws CloneNotSupportedException {
		Chart cloned = (Chart) super.clone();
		if (plot != null) {
			cloned.plot = (Plot) plot.clone();
		}
		return cloned;
	}
}
