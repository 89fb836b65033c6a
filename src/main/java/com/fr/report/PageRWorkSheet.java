/*
 * Paper paging for a result sheet whose cells all live in one PageBlock; the ElementCase methods
 * and size setters forward to that block. generateReportPageSet builds a SheetPageSet, which
 * measures the printable area once, cuts columns and rows into bands with cutBands, and builds
 * each page on request as one clipped slice of the block. Bands are fixed when the page set is
 * built.
 */
package com.fr.report;

import com.fr.base.core.FT;
import com.fr.base.print.PrintUtils;
import com.fr.base.unit.UNIT;
import com.fr.report.cellElement.CellPageAttr;
import com.fr.report.core.ReportUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 分页的结果表: 格子都在一块 PageBlock 里, 按纸张的可画宽高切成一页页.
 * 列按宽度依次装进一页, 放不下时另起一页 (一列比页还宽时独占一页); 行也一样, 另外在
 * 单元格的分页属性 (CellPageAttr) 要求的行前或行后分页. 第 n 页 (从0起) 是第 n / 列段数 段行与
 * 第 n % 列段数 段列.
 */
public class PageRWorkSheet extends AbstractResWorkSheet implements PageReport, ElementCase {

	private PageBlock block;

	public PageRWorkSheet() {
		this(new PageBlock());
	}

	public PageRWorkSheet(PageBlock block) {
		// A null block is replaced by an empty one, so there is always a block to forward to and
		// to link back with setReport.
		this.block = block == null ? new PageBlock() : block;
		this.block.setReport(this);
	}

	public PageBlock getDefaultBlock() {
		return block;
	}

	public PageBlock getFirstPageBlock() {
		return block;
	}

	public void setColumnWidth(int column, UNIT width) {
		block.setColumnWidth(column, width);
	}

	public void setRowHeight(int row, UNIT height) {
		block.setRowHeight(row, height);
	}

	public int getColumnCount() {
		return block.getColumnCount();
	}

	public int getRowCount() {
		return block.getRowCount();
	}

	public UNIT getColumnWidth(int column) {
		return block.getColumnWidth(column);
	}

	public UNIT getRowHeight(int row) {
		return block.getRowHeight(row);
	}

	public Iterator cellIterator() {
		return block.cellIterator();
	}

	public Iterator floatIterator() {
		return block.floatIterator();
	}

	public PageSet generateReportPageSet(PaperSetting paperSetting) {
		return new SheetPageSet(paperSetting);
	}

	/**
	 * 把 count 个宽 (高) 依次装进 max 长的段; breaks[i] 为 true 时第 i 个前面必须另起一段.
	 */
	private static List cutBands(int count, List sizes, long max, boolean[] breaks) {
		List bands = new ArrayList();
		FT current = null;
		long used = 0;
		for (int i = 0; i < count; i++) {
			long size = ((UNIT) sizes.get(i)).toFU();
			// A band starts on the first item, on a forced break, or when this size would overflow
			// max and the band already holds some size. With max 100 and sizes 40, 50, 30, 120, 10
			// the bands cover items 0-1, 2, 3 and 4: the 120 item sits alone, and the 10 after it
			// starts another band.
			if (current == null || used + size > max && used > 0 || breaks != null && breaks[i]) {
				current = new FT(i, i + 1);
				bands.add(current);
				used = size;
			} else {
				current.setTo(i + 1);
				used += size;
			}
		}
		// With zero items one empty band is still returned, so the page set has at least one page.
		if (bands.isEmpty()) {
			bands.add(new FT(0, 0));
		}
		return bands;
	}

	private class SheetPageSet extends PageSet {

		private PaperSetting paperSetting;
		private List rowBands;
		private List columnBands;

		SheetPageSet(PaperSetting paperSetting) {
			ReportSettings reportSettings = ReportUtils.getReportSettings(PageRWorkSheet.this);
			this.paperSetting = paperSetting == null ? reportSettings.getPaperSetting() : paperSetting;
			UNIT[] paintSize = PrintUtils.getPaperPaintWidthAndHeight(this.paperSetting, reportSettings);

			int columnCount = block.getColumnCount();
			List widths = new ArrayList();
			for (int i = 0; i < columnCount; i++) {
				widths.add(block.getColumnWidth(i));
			}
			columnBands = cutBands(columnCount, widths, paintSize[0].toFU(), null);

			int rowCount = block.getRowCount();
			List heights = new ArrayList();
			// One slot longer than the row count so that a page-after break on the last row has a
			// place; cutBands reads only slots below rowCount, so that break adds no page.
			boolean[] breaks = new boolean[rowCount + 1];
			for (int i = 0; i < rowCount; i++) {
				heights.add(block.getRowHeight(i));
			}
			for (Iterator it = block.cellIterator(); it.hasNext();) {
				CellElement cell = (CellElement) it.next();
				CellPageAttr attr = cell instanceof DefaultPageCellElement ? ((DefaultPageCellElement) cell).getCellPageAttr() : null;
				// A page-before break on row 0 is skipped because the first band starts there
				// anyway; Math.min keeps rows past the end inside the array.
				if (attr != null && attr.isPageBeforeRow() && cell.getRow() > 0) {
					breaks[Math.min(cell.getRow(), rowCount)] = true;
				}
				if (attr != null && attr.isPageAfterRow()) {
					breaks[Math.min(cell.getRow() + cell.getRowSpan(), rowCount)] = true;
				}
			}
			rowBands = cutBands(rowCount, heights, paintSize[1].toFU(), breaks);
		}

		public int size() {
			return rowBands.size() * columnBands.size();
		}

		public ReportPage getPage(int index) {
			if (index < 0 || index >= size()) {
				return null;
			}
			// Pages run across column bands first: with 2 row bands and 3 column bands, index 4 is
			// row band 1 and column band 1, page number 5.
			int rowIndex = index / columnBands.size();
			int columnIndex = index % columnBands.size();
			ClippedReportPage clipped = new ClippedReportPage(block, size(), paperSetting,
					new FT[] {(FT) rowBands.get(rowIndex)}, new FT[] {(FT) columnBands.get(columnIndex)},
					columnIndex, rowIndex);
			ReportPage page = new ReportPage(PageRWorkSheet.this, index + 1, 0, 0);
			page.addClippedPage(clipped);
			return page;
		}

		public void release() {
			block.releaseCellElementCache();
		}
	}
}
