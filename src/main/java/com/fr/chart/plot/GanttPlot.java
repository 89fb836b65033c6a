package com.fr.chart.plot;

/**
 * 甘特图: 每个系列的值是一段起止时间, 不按分类画.
 */
public class GanttPlot extends Plot {
}
