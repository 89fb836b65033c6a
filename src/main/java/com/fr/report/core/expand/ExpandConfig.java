package com.fr.report.core.expand;

import com.fr.report.cellElement.TableDataColumn;
import com.fr.report.cellElement.core.DSColumn;
import com.fr.report.cellElement.core.RecordGrouper;
import com.fr.report.script.Calculator;

/**
 * 分页计算报表时用的计算器, 同时记着带动扩展的数据列 (模板里第一个往下扩展的数据列):
 * 它绑定的列与分组方法. 没有这样的数据列时两者都为 null.
 */
public class ExpandConfig extends Calculator {

	private DSColumn dataColumn;
	/**
	 * 聚合报表的各块 (公式按块名引用别的块), 不是聚合报表时为 null.
	 */
	private ExpandReference blockReference;

	public ExpandReference getBlockReference() {
		return blockReference;
	}

	public void setBlockReference(ExpandReference blockReference) {
		this.blockReference = blockReference;
	}

	public DSColumn getDataColumn() {
		return dataColumn;
	}

	public void setDataColumn(DSColumn dataColumn) {
		this.dataColumn = dataColumn;
	}

	public TableDataColumn getColumn() {
		return dataColumn == null ? null : dataColumn.getColumn();
	}

	public RecordGrouper getGrouper() {
		return dataColumn == null ? null : dataColumn.getGrouper();
	}
}
