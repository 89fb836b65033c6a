package com.fr.data.core.define;

import com.fr.data.ChartData;
import com.fr.report.script.Calculator;

/**
 * 图表的数据从哪里来. 取自数据集的定义自己建出数据 (createChartData); 取自单元格的
 * (ReportDataDefinition) 由扩展器从扩展出的格子建, 这里给 null.
 */
public abstract class FilterDefinition implements Cloneable {

	/**
	 * @param newChart 图表按分类画 (XY 散点图与甘特图不是)
	 */
	public ChartData createChartData(Calculator calculator, boolean newChart) {
		return null;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
