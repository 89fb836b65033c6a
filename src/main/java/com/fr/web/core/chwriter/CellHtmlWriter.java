package com.fr.web.core.chwriter;

import com.fr.base.ColumnRow;
import com.fr.base.core.html.Tag;
import com.fr.report.CellElement;
import com.fr.web.Repository;
import com.fr.web.core.HTMLWriterUtils;

/**
 * 把一个单元格写成表格里的 td. 子类可改写 writeCell 或 writeContent 改变单元格的样子.
 */
public class CellHtmlWriter {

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
		if (columnSpan > 1) {
			td.attr("colspan", String.valueOf(columnSpan));
		}
		if (rowSpan > 1) {
			td.attr("rowspan", String.valueOf(rowSpan));
		}
		td.css("overflow", "hidden");
		writeContent(td, cell, width, height);
		return td;
	}

	/**
	 * 单元格的值写进 td.
	 */
	protected void writeContent(Tag td, CellElement cell, int width, int height) {
		td.sub(HTMLWriterUtils.createValueTag(cell.getValue(), width, height, repo));
	}
}
