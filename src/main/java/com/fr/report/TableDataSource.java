/*
 * Looks up a data set by name; TemplateWorkBook implements it.
 */
package com.fr.report;

import com.fr.data.TableData;

/**
 * 按名字给出数据集; 没有这个名字时为 null.
 */
public interface TableDataSource {

	TableData getTableData(String name);
}
