/*
 * A Calculator that also carries state for page-by-page calculation: the driving data column (its
 * column and grouper are read through it and are null when it is absent) and an optional block
 * reference. It also keeps two parallel lists, the executors and the block names each one
 * references, indexed in the order attach first saw each executor.
 */
package com.fr.report.core.expand;

import com.fr.report.cellElement.TableDataColumn;
import com.fr.report.cellElement.core.DSColumn;
import com.fr.report.cellElement.core.RecordGrouper;
import com.fr.report.script.Calculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

	/**
	 * 一同计算的各块 (聚合报表的块) 的执行器, 按开始算的先后, 与各块的公式引用的块名.
	 */
	private final List executors = new ArrayList();
	private final List blockReferences = new ArrayList();

	/**
	 * 执行器开始算它的块, 记下这一块的公式引用的块名; 同一执行器再来时只更新引用.
	 */
	public void attach(List referencedBlocks, BaseCaseExecutor executor) {
		// The caller's list is copied, so later changes to it do not reach the stored references;
		// a null list is stored as the shared empty list.
		List refs = referencedBlocks == null ? Collections.EMPTY_LIST : new ArrayList(referencedBlocks);
		// indexOf compares with equals. A re-attached executor keeps its first position, so
		// indexes used with getBlockReferences stay stable.
		int index = executors.indexOf(executor);
		if (index < 0) {
			executors.add(executor);
			blockReferences.add(refs);
		} else {
			blockReferences.set(index, refs);
		}
	}

	/**
	 * 第 index 个开始算的块的公式引用的块名.
	 */
	public List getBlockReferences(int index) {
		// An index outside 0 to getExecutorCount minus 1 throws IndexOutOfBoundsException.
		return (List) blockReferences.get(index);
	}

	public int getExecutorCount() {
		return executors.size();
	}
}
