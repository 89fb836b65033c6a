/*
 * Ties one template cell to its expanded groups. setBoxArray and appendBox both point each group's
 * beb back to this box. The position and expand-direction getters read element directly, so they
 * need a non-null element.
 */
package com.fr.report.core.expand;

import com.fr.base.ColumnRow;
import com.fr.report.TemplateCellElement;
import com.fr.report.cellElement.CellExpandAttr;

/**
 * 一个模板格扩展出的全部组 (每种父格组合一组), 也是分析预览时这个模板格的 AnalysisBox.
 */
public class BoxExpandBEB extends AnalysisBox {

	CellGroup[] resultBoxes;
	TemplateCellElement element;

	/**
	 * 各组的所属 box 设为这一个; 数组本身留着用, 不复制.
	 */
	public BoxExpandBEB(CellGroup[] resultBoxes, TemplateCellElement element) {
		this.element = element;
		setBoxArray(resultBoxes);
	}

	public CellGroup[] getBoxArray() {
		return resultBoxes;
	}

	public void setBoxArray(CellGroup[] resultBoxes) {
		this.resultBoxes = resultBoxes;
		// The null check sits in the loop condition, so a null array is stored and no group is
		// linked.
		for (int i = 0; resultBoxes != null && i < resultBoxes.length; i++) {
			resultBoxes[i].beb = this;
		}
	}

	/**
	 * 末尾加一组; null 不加.
	 */
	public void appendBox(CellGroup group) {
		if (group == null) {
			return;
		}
		if (resultBoxes == null) {
			resultBoxes = new CellGroup[] {group};
		} else {
			// Appending copies everything into an array one longer, so a caller still holding the
			// old array from getBoxArray keeps seeing the old contents.
			CellGroup[] temp = resultBoxes;
			resultBoxes = new CellGroup[temp.length + 1];
			System.arraycopy(temp, 0, resultBoxes, 0, temp.length);
			resultBoxes[temp.length] = group;
		}
		group.beb = this;
	}

	public TemplateCellElement getElement() {
		return element;
	}

	public ColumnRow getLocation() {
		return ColumnRow.valueOf(element.getColumn(), element.getRow());
	}

	public ChartCell[] getSonBoxElement() {
		// With no groups this returns an empty array instead of null.
		return resultBoxes == null ? new CellGroup[0] : resultBoxes;
	}

	public int getColumnIndex() {
		return element.getColumn();
	}

	public int getRowIndex() {
		return element.getRow();
	}

	/**
	 * 模板格的扩展方向 (0 向下, 1 向右), 没有扩展属性时为 2 (不扩展).
	 */
	public int getExpandDirection() {
		CellExpandAttr attr = element.getCellExpandAttr();
		return attr == null ? 2 : attr.getDirection();
	}

	public String toString() {
		return "BEB[" + getLocation() + ":" + (resultBoxes == null ? 0 : resultBoxes.length) + "]";
	}
}
