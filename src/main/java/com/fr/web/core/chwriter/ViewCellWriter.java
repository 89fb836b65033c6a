/*
 * Extends cell writing for the analysis preview. After the base td is built, analysis cells get
 * sort and filter attributes, a link to their parent cell's id, and a tree-node class when they
 * have child cells. The parent links come from a map filled by dealWithAllTreeNodeRelation. That
 * method must run for the current report before its cells are written, or no tpid attributes
 * appear. With analysis off, writeCell returns the base td unchanged and the map stays empty.
 */
package com.fr.web.core.chwriter;

import com.fr.base.ColumnRow;
import com.fr.base.core.html.Tag;
import com.fr.report.AnalyCellElement;
import com.fr.report.CellElement;
import com.fr.report.ElementCase;
import com.fr.report.Report;
import com.fr.report.core.expand.AnalysisBox;
import com.fr.report.script.Calculator;
import com.fr.web.Repository;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 分析预览里写单元格. 分析表上的格子还带上页面排序, 筛选与树状展开要用的属性:
 * analy 为分析块的分析类型, sort 为排序方向 (只写分析类型大于0的), tpid 为它的父格 (扩展时带出它的那一格)
 * 的 td 的 id, 有子格的格子加 class "tree-node".
 */
public class ViewCellWriter extends CellHtmlWriter {

	private boolean analysis;
	/**
	 * 子格到父格, 见 dealWithAllTreeNodeRelation.
	 */
	private Map parentMap = new IdentityHashMap();

	public ViewCellWriter(Repository repo, int reportIndex, boolean analysis) {
		super(repo, reportIndex);
		this.analysis = analysis;
	}

	/**
	 * 从 calculator 的当前报表的表格里找出各分析格子的父子关系, 写格子前调用.
	 */
	public void dealWithAllTreeNodeRelation(Calculator calculator) {
		// Cleared first so that relations from an earlier report never carry over, even when the
		// method returns early below.
		parentMap.clear();
		Report report = calculator.getCurrentReport();
		if (!analysis || report == null || report.getDefaultBlock() == null) {
			return;
		}
		ElementCase block = report.getDefaultBlock();
		for (Iterator it = block.cellIterator(); it.hasNext();) {
			Object cell = it.next();
			if (!(cell instanceof AnalyCellElement)) {
				continue;
			}
			AnalyCellElement parent = (AnalyCellElement) cell;
			for (int i = 0; i < parent.getSonBoxCESize(); i++) {
				AnalyCellElement son = parent.getSonBoxCE(i);
				// Self-links are skipped; when a cell is listed under several parents, the first
				// parent found is kept.
				if (son != null && son != parent && !parentMap.containsKey(son)) {
					parentMap.put(son, parent);
				}
			}
		}
	}

	public Tag writeCell(CellElement cell, int column, int row, int columnSpan, int rowSpan, int width, int height) {
		Tag td = super.writeCell(cell, column, row, columnSpan, rowSpan, width, height);
		if (!analysis || !(cell instanceof AnalyCellElement)) {
			return td;
		}
		AnalyCellElement ace = (AnalyCellElement) cell;
		if (ace.getBoxElement() != null) {
			AnalysisBox box = ace.getBoxElement().getBEB();
			// A type of 0 or below writes neither attribute, so sort only ever appears together
			// with analy.
			if (box != null && box.getAnalysisType() > 0) {
				td.attr("analy", String.valueOf(box.getAnalysisType()));
				td.attr("sort", String.valueOf(box.getSortType()));
			}
		}
		AnalyCellElement parent = (AnalyCellElement) parentMap.get(ace);
		if (parent != null) {
			// Uses the parent's cell position in the same id format as the base writeCell; a
			// parent at A1 in report 0 gives tpid "r-0-A1".
			td.attr("tpid", "r-" + reportIndex + "-" + ColumnRow.valueOf(parent.getColumn(), parent.getRow()));
		}
		if (ace.getSonBoxCESize() > 0) {
			td.cls("tree-node");
		}
		return td;
	}
}
