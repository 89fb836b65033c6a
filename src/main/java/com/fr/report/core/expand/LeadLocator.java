package com.fr.report.core.expand;

import com.fr.report.AbstractResultElementCase;

/**
 * 沿一个方向把扩展出的格子放进结果表格: ROW 定行与行跨度, COLUMN 定列与列跨度.
 */
public abstract class LeadLocator {

	public static final LeadLocator ROW = new LeadLocator() {
		public void place(ExpandCell cell, int index, int span) {
			cell.setRow(index);
			cell.setRowSpan(span);
		}

		public void setMapping(AbstractResultElementCase ec, int[] mapping) {
			ec.setRowMappingArray(mapping);
		}
	};

	public static final LeadLocator COLUMN = new LeadLocator() {
		public void place(ExpandCell cell, int index, int span) {
			cell.setColumn(index);
			cell.setColumnSpan(span);
		}

		public void setMapping(AbstractResultElementCase ec, int[] mapping) {
			ec.setColumnMappingArray(mapping);
		}
	};

	/**
	 * 格子放在这一方向上的第 index 个 (从0起), 占 span 个.
	 */
	public abstract void place(ExpandCell cell, int index, int span);

	/**
	 * 结果表格这一方向上的映射: 第 i 个是结果的第 i 行 (列) 来自模板的哪一行 (列).
	 */
	public abstract void setMapping(AbstractResultElementCase ec, int[] mapping);
}
