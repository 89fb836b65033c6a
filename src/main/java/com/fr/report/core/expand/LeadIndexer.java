/*
 * Gives the row and column views of a template cell and its group as two singletons: ROW reads
 * rows, row spans, row parents and row heights, COLUMN the column ones, so LeadDirection can run
 * one layout for both axes. getDirection returns the expand direction for that axis, 0 for ROW and
 * 1 for COLUMN.
 */
package com.fr.report.core.expand;

import com.fr.report.TemplateCellElement;
import com.fr.report.TemplateElementCase;
import com.fr.report.core.DynamicUnitList;

/**
 * 沿一个方向看模板: ROW 看行 (往下扩展, 格子随左父格重复), COLUMN 看列 (往右扩展, 格子随上父格重复).
 */
public abstract class LeadIndexer {

	public static final LeadIndexer ROW = new LeadIndexer() {
		public int getIndex(TemplateCellElement element) {
			return element.getRow();
		}

		public int getSpan(TemplateCellElement element) {
			return element.getRowSpan();
		}

		public int getDirection() {
			// Matched against CellExpandAttr.getDirection in LeadDirection.isLead.
			return 0;
		}

		public Object getParentBox(CellGroup group) {
			return group.rowBox;
		}

		public Object getOtherParentBox(CellGroup group) {
			// Row layout falls back to the column parent when no row-direction lead is found.
			return group.columnBox;
		}

		public int getCount(TemplateElementCase templateCase) {
			return templateCase.getRowCount();
		}

		public DynamicUnitList getSizeList(TemplateElementCase templateCase) {
			return templateCase.getRowHeightList();
		}
	};

	public static final LeadIndexer COLUMN = new LeadIndexer() {
		public int getIndex(TemplateCellElement element) {
			return element.getColumn();
		}

		public int getSpan(TemplateCellElement element) {
			return element.getColumnSpan();
		}

		public int getDirection() {
			return 1;
		}

		public Object getParentBox(CellGroup group) {
			return group.columnBox;
		}

		public Object getOtherParentBox(CellGroup group) {
			return group.rowBox;
		}

		public int getCount(TemplateElementCase templateCase) {
			return templateCase.getColumnCount();
		}

		public DynamicUnitList getSizeList(TemplateElementCase templateCase) {
			return templateCase.getColumnWidthList();
		}
	};

	/**
	 * 模板格在这一方向上的序号 (行号或列号).
	 */
	public abstract int getIndex(TemplateCellElement element);

	/**
	 * Number of template rows or columns the cell covers; index plus span minus one is its last
	 * one, e.g. row 3 with span 2 ends at row 4.
	 */
	public abstract int getSpan(TemplateCellElement element);

	/**
	 * 沿这一方向扩展的扩展方向 (CellExpandAttr: 0 向下, 1 向右).
	 */
	public abstract int getDirection();

	/**
	 * 组在这一方向上的父块 (ROW 为左父格, COLUMN 为上父格).
	 */
	public abstract Object getParentBox(CellGroup group);

	/**
	 * 组在另一方向上的父块.
	 */
	public abstract Object getOtherParentBox(CellGroup group);

	/**
	 * 模板在这一方向上的行数或列数.
	 */
	public abstract int getCount(TemplateElementCase templateCase);

	/**
	 * 模板在这一方向上的行高或列宽.
	 */
	public abstract DynamicUnitList getSizeList(TemplateElementCase templateCase);
}
