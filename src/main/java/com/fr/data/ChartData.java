package com.fr.data;

/**
 * 画图表用的数据: 若干分类 (横轴), 若干系列, 每个系列在每个分类上一个值 (没有时为 null).
 */
public interface ChartData {

	int getCategoryLabelCount();

	Object getCategoryLabel(int index);

	int getSeriesCount();

	Object getSeriesLabel(int index);

	Object getValueAt(int series, int category);
}
