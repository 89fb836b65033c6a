/*
 * Base for the row grouping strategies used by DSColumn; subclasses implement group, and the
 * inherited clone is shallow.
 */
package com.fr.report.cellElement.core;

import com.fr.data.DataModel;
import com.fr.data.TableDataException;
import com.fr.report.script.Calculator;

/**
 * 把数据集的行按某一列分组的方法.
 */
public abstract class RecordGrouper implements Cloneable {

	/**
	 * 把 rows 里的行按第 column 列的值分组, 组按给出的顺序排.
	 */
	public abstract Group[] group(DataModel model, int column, int[] rows, Calculator calculator) throws TableDataException;

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
