/*
 * Turns one report cell into an HTML td for the page converters. The td gets an id built from the
 * report index and the cell position, span attributes, and content. The content is a widget div
 * when the cell from ClippedReportPage.originalOf is a form cell with a widget; otherwise it is a
 * value tag from HTMLWriterUtils. Subclasses such as ViewCellWriter extend writeCell and reuse the
 * repository and report index kept here.
 */
package com.fr.web.core.chwriter;

import com.fr.base.ColumnRow;
import com.fr.base.FRContext;
import com.fr.base.core.json.JSONArray;
import com.fr.base.core.json.JSONException;
import com.fr.base.core.json.JSONObject;
import com.fr.base.core.html.Tag;
import com.fr.report.AbstractFormCellElement;
import com.fr.report.CellElement;
import com.fr.report.ClippedReportPage;
import com.fr.report.script.Calculator;
import com.fr.report.web.ui.Widget;
import com.fr.web.Repository;
import com.fr.web.core.HTMLWriterUtils;

/**
 * 把一个单元格写成表格里的 td; 带控件的格子写成控件 (配置与选项). 子类可改写 writeCell 或 writeContent 改变单元格的样子.
 */
public class CellHtmlWriter {

	/**
	 * Shared with the page converter; it supplies the session and request that the widget data
	 * needs.
	 */
	protected Repository repo;
	/**
	 * 单元格所在的表是工作簿的第几张 (从0起).
	 */
	protected int reportIndex;

	public CellHtmlWriter(Repository repo, int reportIndex) {
		this.repo = repo;
		this.reportIndex = reportIndex;
	}

	public Repository getRepository() {
		return repo;
	}

	public int getReportIndex() {
		return reportIndex;
	}

	/**
	 * (column, row) 是单元格在页上的位置, 跨度与宽高 (像素) 已裁到写的范围以内. td 的 id 为
	 * "r-表号-位置", 如第0张表的 B3 为 "r-0-B3".
	 */
	public Tag writeCell(CellElement cell, int column, int row, int columnSpan, int rowSpan, int width, int height) {
		Tag td = new Tag("td");
		td.attr("id", "r-" + reportIndex + "-" + ColumnRow.valueOf(column, row));
		// A span of 1 is left off, as 1 is the HTML default.
		if (columnSpan > 1) {
			td.attr("colspan", String.valueOf(columnSpan));
		}
		if (rowSpan > 1) {
			td.attr("rowspan", String.valueOf(rowSpan));
		}
		// Content larger than the given width and height is cut off instead of widening the cell.
		td.css("overflow", "hidden");
		writeContent(td, cell, width, height);
		return td;
	}

	/**
	 * 单元格的值写进 td.
	 */
	protected void writeContent(Tag td, CellElement cell, int width, int height) {
		// The widget is looked up on the cell returned by ClippedReportPage.originalOf, not on the
		// page cell passed in.
		CellElement original = ClippedReportPage.originalOf(cell);
		Widget widget = original instanceof AbstractFormCellElement ? ((AbstractFormCellElement) original).getWidget() : null;
		if (widget != null) {
			try {
				// One fresh calculator serves both the widget's config and its data.
				Calculator calculator = Calculator.createCalculator();
				Tag tag = new Tag("div").cls("fr-widget").attr("data-xtype", widget.getXType())
						.attr("data-config", widget.createJSONConfig(ColumnRow.valueOf(cell.getColumn(), cell.getRow()), repo, calculator).toString());
				td.sub(tag.sub(writeItems(widget.createJSONData(repo.getSessionIDInfor(), calculator, repo.getRequest()))));
				return;
			} catch (Exception e) {
				// Any failure while building the widget is logged, and the cell falls back to its
				// plain value below.
				FRContext.getLogger().error(e.getMessage(), e);
			}
		}
		td.sub(HTMLWriterUtils.createValueTag(cell.getValue(), width, height, repo));
	}

	/**
	 * 控件的选项 (下拉树的子结点在 ChildNodes 里) 写成列表, 各项显示 text, 带着 value.
	 */
	private static Tag writeItems(JSONArray items) throws JSONException {
		Tag ul = new Tag("ul");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			Tag li = new Tag("li").attr("data-value", item.optString("value")).text(item.optString("text"));
			// Recursion nests a further ul inside the li for each ChildNodes array, to any depth;
			// a root with two children gives ul>li>ul>li,li.
			if (item.has("ChildNodes")) {
				li.sub(writeItems(item.getJSONArray("ChildNodes")));
			}
			ul.sub(li);
		}
		return ul;
	}
}
