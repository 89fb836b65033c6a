/*
 * An analysis-preview cell that receives its value and group at construction and keeps position,
 * spans and group in a BoxAttributes. The neighbour getters ask those attributes for the group's
 * parent blocks and return them only when they are NeighbourElement instances, otherwise null.
 */
package com.fr.report.core.expand;

/**
 * 分析预览时扩展出的格子. 位置与所属的组记在 BoxAttributes 里; 左邻是左父格扩展出的那一格,
 * 上邻是上父格扩展出的那一格.
 */
public class AnalysisBoxElement extends BoxElementBase implements ExpandCell {

	protected BoxAttributes attrs;

	/**
	 * The constructor is package-private, so only code in this package creates these cells.
	 */
	AnalysisBoxElement(Object value, CellGroup group) {
		this.value = value;
		this.attrs = new BoxAttributes(group);
	}

	public BoxAttributes getBoxAttributes() {
		return attrs;
	}

	/**
	 * AnalyCellElement 也声明了这两个方法, 所以这里写明用 ExpandCell 的.
	 */
	public void setColumn(int column) {
		ExpandCell.super.setColumn(column);
	}

	public void setRow(int row) {
		ExpandCell.super.setRow(row);
	}

	public boolean isExpanded() {
		return true;
	}

	public boolean isMerged() {
		return false;
	}

	/**
	 * 位置属性另复制一份, 移动复制出的格子不动原来的.
	 */
	public Object clone() throws CloneNotSupportedException {
		AnalysisBoxElement cloned = (AnalysisBoxElement) super.clone();
		// The clone starts with no child list, so children added to it never reach the original's
		// list.
		cloned.sonBoxList = null;
		if (attrs != null) {
			cloned.attrs = (BoxAttributes) attrs.clone();
		}
		return cloned;
	}

	public String toString() {
		return "CE:" + (getCellGroup() == null ? getColumn() + "," + getRow() : String.valueOf(getTemplateColumnRow())) + "<" + hashCode() + ">";
	}

	public ChartCell getBoxElement() {
		return attrs.getResultBox();
	}

	public NeighbourElement getLeftNE() {
		ExpandBlock left = attrs.getLeftNeighbor();
		return left instanceof NeighbourElement ? (NeighbourElement) left : null;
	}

	public NeighbourElement getUpNE() {
		ExpandBlock up = attrs.getUpNeighbor();
		return up instanceof NeighbourElement ? (NeighbourElement) up : null;
	}
}
