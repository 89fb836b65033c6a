/*
 * Adds nothing beyond passing the calculator up, so subclasses still supply getDataModel and
 * getContextRows.
 */
package com.fr.report.core.expand;

import com.fr.report.script.Calculator;

/**
 * ExpandElementCase 的公式里的数据集函数: 做法同 DataFunctionResolver, 数据集与当前行由子类给出.
 */
public abstract class ExpandDataSetFunction extends DataFunctionResolver {

	protected ExpandDataSetFunction(Calculator calculator) {
		super(calculator);
	}
}
