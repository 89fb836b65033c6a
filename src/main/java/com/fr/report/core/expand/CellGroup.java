package com.fr.report.core.expand;

/**
 * 扩展时的一组结果格: 同一模板格在一个上下文里扩展出的各格, 连同这组在行方向 (左父格) 与
 * 列方向 (上父格) 上所属的父块. 父块是各扩展器自己的块类型, 这里只记着.
 */
public class CellGroup {

	protected Object rowParent;
	protected Object columnParent;

	public CellGroup(Object rowParent, Object columnParent) {
		this.rowParent = rowParent;
		this.columnParent = columnParent;
	}

	public Object getRowParent() {
		return rowParent;
	}

	public Object getColumnParent() {
		return columnParent;
	}
}
