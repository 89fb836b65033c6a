package com.fr.chart.plot;

/**
 * XY 散点图: 每个系列的值是一串点, 不按分类画.
 */
public class XYPlot extends Plot {
}
