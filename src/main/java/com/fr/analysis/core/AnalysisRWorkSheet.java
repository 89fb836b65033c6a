/*
 * Presents a single AnalyBlock as a result sheet: every block getter returns that block, and row
 * height, column width and recalculation calls go straight to it. Page sets come from
 * generatePageSetOf over the same block. The constructor registers the sheet as the block's report
 * through setReport.
 */
package com.fr.analysis.core;

import com.fr.base.unit.UNIT;
import com.fr.report.AbstractResWorkSheet;
import com.fr.report.ElementCase;
import com.fr.report.PageSet;
import com.fr.report.PaperSetting;

import java.util.Map;

/**
 * 分析预览的结果表: 一块 AnalyBlock. 打印与导出时按分页预览的办法分页.
 */
public class AnalysisRWorkSheet extends AbstractResWorkSheet {

	private AnalyBlock block;

	/**
	 * A null block is accepted here, but setRowHeight, setColumnWidth, recalculate and the page
	 * set all need a non-null one.
	 */
	public AnalysisRWorkSheet(AnalyBlock block) {
		this.block = block;
		if (block != null) {
			block.setReport(this);
		}
	}

	public AnalyBlock getAnalyBlock() {
		return block;
	}

	public ElementCase getDefaultBlock() {
		return block;
	}

	public AnalyBlock getDefaultResultBlock() {
		return block;
	}

	public void setRowHeight(int row, UNIT height) {
		block.setRowHeight(row, height);
	}

	public void setColumnWidth(int column, UNIT width) {
		block.setColumnWidth(column, width);
	}

	/**
	 * 用新的参数重算分析表格里的公式.
	 */
	public void recalculate(Map parameterMap) {
		block.recalculate(parameterMap);
	}

	public PageSet generateReportPageSet(PaperSetting paperSetting) {
		return generatePageSetOf(block, paperSetting);
	}
}
