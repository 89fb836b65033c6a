/*
 * Holds the result cells that one template cell expanded into under one pair of parents, with the
 * row and column parents kept as plain objects. The typed getters cast those parents to
 * BlockContainer, ExpandBlock or NeighbourElement, and give null when the type does not match. The
 * template cell and its position are read through the owning BoxExpandBEB in beb, so they are null
 * until beb is set. Cells are added with addBox, which numbers them from 1, and clone keeps the
 * parents and beb but drops the cells.
 */
package com.fr.report.core.expand;

import com.fr.base.ColumnRow;
import com.fr.data.DataModel;
import com.fr.report.TemplateCellElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * 扩展时的一组结果格: 同一模板格在一个上下文里扩展出的各格, 连同这组在行方向 (左父格) 与
 * 列方向 (上父格) 上所属的父块. 父块是各扩展器自己的块类型, 这里只记着.
 */
public class CellGroup extends ChartCell implements ElementCaseExecutor.BlockContainer {

	/**
	 * 行方向 (左父格) 与列方向 (上父格) 的父块.
	 */
	public Object rowBox;
	public Object columnBox;

	/**
	 * 这一组所属的模板格的 box, 由 BoxExpandBEB 设.
	 */
	public BoxExpandBEB beb;

	/**
	 * 算出的格子, 还没算时为 null.
	 */
	public ExpandCell[] boxes;

	/**
	 * 数据列扩展时取数的数据集结果, 与这一组能用的行 (null 为全部行).
	 */
	public DataModel dataModel;
	public int[] rows;

	public CellGroup(Object rowParent, Object columnParent) {
		this.rowBox = rowParent;
		this.columnBox = columnParent;
	}

	/**
	 * 行方向的父块 (左父格), 不是扩展出的块时为 null.
	 */
	public ElementCaseExecutor.BlockContainer getRowParent() {
		return rowBox instanceof ElementCaseExecutor.BlockContainer ? (ElementCaseExecutor.BlockContainer) rowBox : null;
	}

	/**
	 * 列方向的父块 (上父格), 不是扩展出的块时为 null.
	 */
	public ElementCaseExecutor.BlockContainer getColumnParent() {
		return columnBox instanceof ElementCaseExecutor.BlockContainer ? (ElementCaseExecutor.BlockContainer) columnBox : null;
	}

	public ColumnRow getTemplateColumnRow() {
		return getColumnRow();
	}

	/**
	 * 算出的格子, 还没算时没有.
	 */
	public ExpandCell[] getChildCells() {
		// When nothing has been computed this returns a fresh empty array, so callers can loop
		// without a null check; otherwise it returns the live boxes array itself.
		return boxes == null ? new ExpandCell[0] : boxes;
	}

	/**
	 * 行方向的父块是扩展出的块时为它, 否则为 null.
	 */
	public ExpandBlock getRowBlock() {
		return rowBox instanceof ExpandBlock ? (ExpandBlock) rowBox : null;
	}

	public ExpandBlock getColumnBlock() {
		return columnBox instanceof ExpandBlock ? (ExpandBlock) columnBox : null;
	}

	/**
	 * 模板格, 还没放进 BoxExpandBEB 时为 null.
	 */
	public TemplateCellElement getTemplateElement() {
		return beb == null ? null : beb.element;
	}

	/**
	 * 模板格的位置, 还没放进 BoxExpandBEB 时为 null.
	 */
	public ColumnRow getColumnRow() {
		TemplateCellElement element = getTemplateElement();
		// The position is rebuilt from the template element's column and row on every call.
		return element == null ? null : ColumnRow.valueOf(element.getColumn(), element.getRow());
	}

	/**
	 * 末尾加一格, 它的序号为加后的格数. null 不加.
	 */
	public void addBox(ExpandCell cell) {
		if (cell == null) {
			return;
		}
		if (boxes == null) {
			boxes = new ExpandCell[] {cell};
		} else {
			// The array grows by exactly one on each add and all earlier cells are copied, so
			// adding n cells copies about n²/2 references in total.
			ExpandCell[] temp = boxes;
			boxes = new ExpandCell[temp.length + 1];
			System.arraycopy(temp, 0, boxes, 0, temp.length);
			boxes[temp.length] = cell;
		}
		// The index is set after insertion and equals the new length, so the first cell gets 1 and
		// the third gets 3.
		cell.setExpandIndex(boxes.length);
	}

	public AnalysisBox getBEB() {
		return beb;
	}

	/**
	 * 在所属 box 的各组里的序号, 不在里面时为 -1.
	 */
	protected int getBEIndex() {
		CellGroup[] groups = beb == null ? null : beb.getBoxArray();
		for (int i = 0; groups != null && i < groups.length; i++) {
			// The match is by identity, so an equal but distinct group is not found; the loop
			// condition also covers a null array from getBoxArray.
			if (groups[i] == this) {
				return i;
			}
		}
		return -1;
	}

	public NeighbourElement getLeftNE() {
		return rowBox instanceof NeighbourElement ? (NeighbourElement) rowBox : null;
	}

	public NeighbourElement getUpNE() {
		return columnBox instanceof NeighbourElement ? (NeighbourElement) columnBox : null;
	}

	public Iterator getResultBoxIterator() {
		// Arrays.asList gives a view backed by boxes, so the iterator walks the current array.
		return boxes == null ? Collections.EMPTY_LIST.iterator() : Arrays.asList(boxes).iterator();
	}

	public int getResultBoxSize() {
		return boxes == null ? 0 : boxes.length;
	}

	/**
	 * 复制出的组还没有格子, 父块与所属 box 同原来的.
	 */
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies field references, so the clone shares rowBox, columnBox, beb,
		// dataModel and the rows array with the original. Because boxes is reset, addBox numbering
		// in the clone starts again at 1.
		CellGroup cloned = (CellGroup) super.clone();
		cloned.boxes = null;
		return cloned;
	}

	public String toString() {
		return "BE:" + getColumnRow() + "<" + hashCode() + ">";
	}
}
