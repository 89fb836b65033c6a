package com.fr.report.core.expand;

import com.fr.base.ColumnRow;
import com.fr.report.TemplateCellElement;

import java.util.List;

/**
 * 扩展节点表里的一个结点: 一个模板单元格, 连着它的左父格与上父格的结点 (没有时为 null),
 * 以及以它为左父或上父的子结点 (children, 还没有子结点时为 null).
 * 父结点在建结点时就定了, 所以 leftNode, leftNeighbor 与 leftParent 是同一个结点,
 * upNode, upNeighbor 与 upParent 也是; cell 就是 element, columnRow 与 location 是它的位置.
 */
public class ExpandNode {

	public final TemplateCellElement element;
	public final TemplateCellElement cell;
	public final ColumnRow columnRow;
	public final ColumnRow location;

	public final ExpandNode leftParent;
	public final ExpandNode upParent;
	public final ExpandNode leftNode;
	public final ExpandNode upNode;
	public final ExpandNode leftNeighbor;
	public final ExpandNode upNeighbor;

	/**
	 * 以这一格为左父或上父的结点, 按建立的先后; 同一格既是左父又是上父时它在表里出现两次.
	 */
	public List children;

	/**
	 * 子结点表; ElementCaseExecutor 建结点时它与 children 是同一个表.
	 */
	public List sons;

	public ExpandNode(TemplateCellElement element, ExpandNode leftParent, ExpandNode upParent) {
		this.element = element;
		this.cell = element;
		this.columnRow = ColumnRow.valueOf(element.getColumn(), element.getRow());
		this.location = columnRow;
		this.leftParent = leftParent;
		this.leftNode = leftParent;
		this.leftNeighbor = leftParent;
		this.upParent = upParent;
		this.upNode = upParent;
		this.upNeighbor = upParent;
	}

	public String toString() {
		return "EN:" + columnRow;
	}
}
