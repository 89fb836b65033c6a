/*
 * Turns the cells of one page into fixed-layout HTML tables, with column and row sizes converted
 * to pixels at the repository's resolution. writeJSReport writes the whole page as one table. The
 * frozen variant splits the page at a cell into four absolutely positioned panes, each holding a
 * table that writeTable builds for its own column and row range. writeTable calls customizeRow for
 * each row, which is the hook subclasses override, and one shared instance serves all callers.
 */
package com.fr.web.core;

import com.fr.base.ColumnRow;
import com.fr.base.core.html.Tag;
import com.fr.report.CellElement;
import com.fr.web.Repository;
import com.fr.web.core.chwriter.CellHtmlWriter;

/**
 * 把一张页上的单元格写成网页的表格 (table). 列宽行高按 repo 的分辨率换成像素.
 */
public class HTMLWriter {

	private static HTMLWriter instance = new HTMLWriter();

	protected HTMLWriter() {
	}

	public static HTMLWriter getInstance() {
		return instance;
	}

	/**
	 * 整页写成一个表格.
	 */
	public Tag writeJSReport(WebPageReportCase reportCase, int reportIndex, CellHtmlWriter cellWriter, Repository repo) {
		return writeTable(reportCase, 0, reportCase.getColumnCount(), 0, reportCase.getRowCount(),
				reportIndex, cellWriter, repo).attr("id", "r-" + reportIndex + "-table");
	}

	/**
	 * 冻结在 frozen 这一格的左上方: 页分成四块, 各是一个绝对定位的 div, 写好后依次放进 jsBody.
	 * rp 是左上角 (冻结的行与列都有), lp 是它右边 (冻结的行, 其余的列), bp 是它下边 (冻结的列,
	 * 其余的行), cp 是右下的中间部分. 各块里的表格从块的左上角起, 跨出块的合并格只写块里的部分.
	 */
	public void writeFrozenContentWithCenterCornerNW(Tag jsBody, WebPageReportCase reportCase, ColumnRow frozen,
			int reportIndex, CellHtmlWriter cellWriter, Repository repo, Tag cp, Tag rp, Tag lp, Tag bp) {
		int columnCount = reportCase.getColumnCount();
		int rowCount = reportCase.getRowCount();
		// The frozen cell is clamped into [0, count], so a freeze past the last column leaves the
		// centre and north panes zero pixels wide.
		int frozenColumn = Math.max(0, Math.min(frozen.column, columnCount));
		int frozenRow = Math.max(0, Math.min(frozen.row, rowCount));
		int resolution = repo.getResolution();

		int frozenWidth = columnWidth(reportCase, 0, frozenColumn, resolution);
		int frozenHeight = rowHeight(reportCase, 0, frozenRow, resolution);
		int width = columnWidth(reportCase, 0, columnCount, resolution);
		int height = rowHeight(reportCase, 0, rowCount, resolution);

		// Example: columns of 50, 60 and 70 px with frozen column 1 give frozenWidth 50 and width
		// 180. The centre and north panes then start at left 50 and are 130 px wide, while the
		// corner and west panes are 50 px wide.
		writePane(cp, "frozen-center", frozenWidth, frozenHeight, width - frozenWidth, height - frozenHeight,
				writeTable(reportCase, frozenColumn, columnCount, frozenRow, rowCount, reportIndex, cellWriter, repo));
		writePane(bp, "frozen-west", 0, frozenHeight, frozenWidth, height - frozenHeight,
				writeTable(reportCase, 0, frozenColumn, frozenRow, rowCount, reportIndex, cellWriter, repo));
		writePane(lp, "frozen-north", frozenWidth, 0, width - frozenWidth, frozenHeight,
				writeTable(reportCase, frozenColumn, columnCount, 0, frozenRow, reportIndex, cellWriter, repo));
		writePane(rp, "frozen-corner", 0, 0, frozenWidth, frozenHeight,
				writeTable(reportCase, 0, frozenColumn, 0, frozenRow, reportIndex, cellWriter, repo));

		jsBody.sub(cp);
		jsBody.sub(bp);
		jsBody.sub(lp);
		jsBody.sub(rp);
	}

	private static void writePane(Tag pane, String cls, int left, int top, int width, int height, Tag table) {
		pane.cls(cls);
		pane.css("position", "absolute");
		// Hidden overflow clips each pane's table to the pane's box.
		pane.css("overflow", "hidden");
		pane.css("left", left + "px");
		pane.css("top", top + "px");
		pane.css("width", width + "px");
		pane.css("height", height + "px");
		pane.sub(table);
	}

	/**
	 * 列 [fromColumn, toColumn) 与行 [fromRow, toRow) 写成一个表格.
	 */
	protected Tag writeTable(WebPageReportCase reportCase, int fromColumn, int toColumn, int fromRow, int toRow,
			int reportIndex, CellHtmlWriter cellWriter, Repository repo) {
		int resolution = repo.getResolution();
		Tag table = new Tag("table").cls("x-table").attr("cellspacing", "0").attr("cellpadding", "0");
		// With fixed layout and collapsed borders, the col widths below decide the column sizes,
		// and the table width is their sum.
		table.css("table-layout", "fixed").css("border-collapse", "collapse");
		table.css("width", columnWidth(reportCase, fromColumn, toColumn, resolution) + "px");

		Tag colgroup = new Tag("colgroup");
		table.sub(colgroup);
		for (int c = fromColumn; c < toColumn; c++) {
			colgroup.sub(new Tag("col").css("width", reportCase.getColumnWidth(c).toPixI(resolution) + "px"));
		}

		Tag tbody = new Tag("tbody");
		table.sub(tbody);
		for (int r = fromRow; r < toRow; r++) {
			Tag tr = new Tag("tr").css("height", reportCase.getRowHeight(r).toPixI(resolution) + "px");
			customizeRow(tr, reportCase, r, repo);
			tbody.sub(tr);
			for (int c = fromColumn; c < toColumn; c++) {
				CellElement cell = reportCase.getCellElement(c, r);
				// An empty position still gets an empty td so the later cells in the row keep
				// their columns.
				if (cell == null) {
					tr.sub(new Tag("td"));
					continue;
				}
				// 合并格在范围里的左上角写一次, 其余被它盖住的格子不写.
				int anchorColumn = Math.max(cell.getColumn(), fromColumn);
				int anchorRow = Math.max(cell.getRow(), fromRow);
				// Covered positions emit nothing, because the anchor cell is given their span.
				if (anchorColumn != c || anchorRow != r) {
					continue;
				}
				// Example: a cell at column 2 spanning 3 columns, in a range that starts at column
				// 3, is anchored at 3 with span min(5, toColumn) - 3 = 2. A merge cut by a pane
				// edge is therefore written as only its part inside the pane.
				int endColumn = Math.min(cell.getColumn() + cell.getColumnSpan(), toColumn);
				int endRow = Math.min(cell.getRow() + cell.getRowSpan(), toRow);
				tr.sub(cellWriter.writeCell(cell, c, r, endColumn - c, endRow - r,
						columnWidth(reportCase, c, endColumn, resolution), rowHeight(reportCase, r, endRow, resolution)));
			}
		}
		return table;
	}

	/**
	 * 子类可再设定第 row 行的 tr, 默认不改.
	 */
	protected void customizeRow(Tag tr, WebPageReportCase reportCase, int row, Repository repo) {
	}

	/**
	 * Each column is converted to whole pixels before summing, so this total matches the sum of
	 * the col widths; an empty range gives 0.
	 */
	private static int columnWidth(WebPageReportCase reportCase, int from, int to, int resolution) {
		int width = 0;
		for (int i = from; i < to; i++) {
			width += reportCase.getColumnWidth(i).toPixI(resolution);
		}
		return width;
	}

	private static int rowHeight(WebPageReportCase reportCase, int from, int to, int resolution) {
		int height = 0;
		for (int i = from; i < to; i++) {
			height += reportCase.getRowHeight(i).toPixI(resolution);
		}
		return height;
	}
}
