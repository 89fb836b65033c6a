/*
 * Stores how a template cell expands: direction, left and up parents, whether each parent was
 * given explicitly, how far the result may spread into empty neighbours, padding and sort order.
 * verticalExtendable and horizontalExtendable decode the extendable code.
 */
package com.fr.report.cellElement;

import com.fr.base.ColumnRow;

/**
 * 单元格的扩展方向 (0 向下, 1 向右, 2 不扩展) 与左父格, 上父格.
 */
public class CellExpandAttr {

	/**
	 * A new attribute expands downward unless set otherwise.
	 */
	private byte direction = 0;
	private ColumnRow leftParentColumnRow;
	private ColumnRow upParentColumnRow;
	/**
	 * 父格是模板里指定的 (true), 还是按位置算出的默认父格 (false, 重算时可改).
	 */
	private boolean leftParentSpecified;
	/**
	 * Both flags start false. TemplateCellElement.readXML sets one only when its parent reference
	 * parses.
	 */
	private boolean upParentSpecified;

	public byte getDirection() {
		return direction;
	}

	public void setDirection(byte direction) {
		this.direction = direction;
	}

	/**
	 * 左父格 (这一格随它一起往下扩展), 没有时为 null.
	 */
	public ColumnRow getLeftParentColumnRow() {
		return leftParentColumnRow;
	}

	public void setLeftParentColumnRow(ColumnRow leftParentColumnRow) {
		this.leftParentColumnRow = leftParentColumnRow;
	}

	/**
	 * 上父格 (这一格随它一起往右扩展), 没有时为 null.
	 */
	public ColumnRow getUpParentColumnRow() {
		return upParentColumnRow;
	}

	public void setUpParentColumnRow(ColumnRow upParentColumnRow) {
		this.upParentColumnRow = upParentColumnRow;
	}

	public boolean isLeftParentSpecified() {
		return leftParentSpecified;
	}

	public void setLeftParentSpecified(boolean leftParentSpecified) {
		this.leftParentSpecified = leftParentSpecified;
	}

	public boolean isUpParentSpecified() {
		return upParentSpecified;
	}

	public void setUpParentSpecified(boolean upParentSpecified) {
		this.upParentSpecified = upParentSpecified;
	}

	/**
	 * 扩展后能否占住旁边空着的格子: 0 两向都能, 1 只能向下, 2 只能向右, 3 都不能.
	 */
	private byte extendable = 0;
	/**
	 * 扩展出的格子数补成它的倍数 (不足的补空格), -1 为不补.
	 */
	private int multipleNumber = -1;
	/**
	 * 扩展后的排序: 0 不排, 1 升序, 2 降序, 按 sortFormula 的结果 (公式里 $$$ 是格子的值).
	 */
	private int order = 0;
	/**
	 * null until a sort formula is set.
	 */
	private String sortFormula;

	public byte getExtendable() {
		return extendable;
	}

	public void setExtendable(byte extendable) {
		this.extendable = extendable;
	}

	public int getMultipleNumber() {
		return multipleNumber;
	}

	public void setMultipleNumber(int multipleNumber) {
		this.multipleNumber = multipleNumber;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getSortFormula() {
		return sortFormula;
	}

	public void setSortFormula(String sortFormula) {
		this.sortFormula = sortFormula;
	}

	/**
	 * extendable 为 0 或 1 时扩展后能往下占.
	 */
	public static boolean verticalExtendable(byte extendable) {
		// For example, code 1 passes here but not in horizontalExtendable, and code 3 passes
		// neither. Any code outside 0 to 3 also passes neither.
		return extendable == 0 || extendable == 1;
	}

	/**
	 * extendable 为 0 或 2 时扩展后能往右占.
	 */
	public static boolean horizontalExtendable(byte extendable) {
		return extendable == 0 || extendable == 2;
	}
}
