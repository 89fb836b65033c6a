/*
 * A template data set that builds a DataModel from a calculator and can read itself from XML.
 */
package com.fr.data;

import com.fr.base.xml.XMLReadable;
import com.fr.report.script.Calculator;

/**
 * 模板里的一个数据集: 用计算器 (参数) 取出数据.
 */
public interface TableData extends XMLReadable {

	DataModel createDataModel(Calculator calculator) throws TableDataException;
}
