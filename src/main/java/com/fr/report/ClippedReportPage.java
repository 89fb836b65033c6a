/*
 * Builds one page from a larger element case by joining row ranges and column ranges and
 * renumbering them from 0, then answers the ElementCase queries for that page. The constructor
 * normalizes the ranges and expands them into index arrays, one entry per page position. Widths
 * and heights are looked up through those arrays, while cells and floating elements are clipped on
 * first iteration and then cached. Clipped cells share their value and hyperlink with the source
 * cell, and originalOf recovers that source.
 */
package com.fr.report;

import com.fr.base.FRContext;
import com.fr.base.core.FT;
import com.fr.base.unit.FU;
import com.fr.base.unit.UNIT;
import com.fr.report.js.NameJavaScriptGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 从一块表格 (block) 里裁出的一页: 几段行 [from, to) 与几段列依次接起来, 段里的格子在这一页上
 * 从0起连续编号. 例: 行段 [0,2) 与 [10,15) 接起来, 第 10 行在这一页上是第 2 行. 同一行可在
 * 几段里都有 (如每页重复的标题行). 跨出段的合并格只留段里的部分.
 */
public class ClippedReportPage implements ElementCase {

	private ElementCase block;
	private int totalPages;
	private PaperSetting paperSetting;
	/**
	 * 这一页的列与行在 block 里的位置.
	 */
	private int[] columnIndexes;
	private int[] rowIndexes;
	/**
	 * These hold the bands after joinBands, so they contain no null or empty ranges and no two
	 * ranges where one ends exactly where the next begins.
	 */
	private FT[] rowBands;
	private FT[] columnBands;
	/**
	 * 这一页在横向与纵向上是第几张 (从0起).
	 */
	private int columnPageIndex;
	private int rowPageIndex;

	private ReportPage reportPage;
	private UNIT offsetX = UNIT.ZERO;
	private UNIT offsetY = UNIT.ZERO;

	/**
	 * Built on the first call to cellIterator or floatIterator and reused afterwards, so later
	 * changes to block do not show on this page.
	 */
	private List cells;
	private List floats;

	public ClippedReportPage(ElementCase block, int totalPages, PaperSetting paperSetting,
			FT[] rowBands, FT[] columnBands, int columnPageIndex, int rowPageIndex) {
		this.block = block;
		this.totalPages = totalPages;
		this.paperSetting = paperSetting;
		// The bands are joined before the index arrays are built from them, so the index arrays
		// and the clipping loops see the same ranges.
		this.rowBands = joinBands(rowBands);
		this.columnBands = joinBands(columnBands);
		this.rowIndexes = indexes(this.rowBands);
		this.columnIndexes = indexes(this.columnBands);
		this.columnPageIndex = columnPageIndex;
		this.rowPageIndex = rowPageIndex;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public PaperSetting getPaperSetting() {
		return paperSetting;
	}

	public int getColumnPageIndex() {
		return columnPageIndex;
	}

	public int getRowPageIndex() {
		return rowPageIndex;
	}

	public ReportPage getReportPage() {
		return reportPage;
	}

	void setReportPage(ReportPage reportPage) {
		this.reportPage = reportPage;
	}

	/**
	 * 这一页在页边距以内的位置.
	 */
	public UNIT getOffsetX() {
		return offsetX;
	}

	public UNIT getOffsetY() {
		return offsetY;
	}

	void setOffset(UNIT offsetX, UNIT offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public int getColumnCount() {
		return columnIndexes.length;
	}

	public int getRowCount() {
		return rowIndexes.length;
	}

	/**
	 * 这一页以外的列与行宽高为0.
	 */
	public UNIT getColumnWidth(int column) {
		return column < 0 || column >= columnIndexes.length ? UNIT.ZERO : block.getColumnWidth(columnIndexes[column]);
	}

	public UNIT getRowHeight(int row) {
		return row < 0 || row >= rowIndexes.length ? UNIT.ZERO : block.getRowHeight(rowIndexes[row]);
	}

	/**
	 * Sums the widths in FU before converting, so no rounding happens column by column.
	 */
	UNIT getContentWidthUnit() {
		long width = 0;
		for (int i = 0; i < columnIndexes.length; i++) {
			width += getColumnWidth(i).toFU();
		}
		return FU.getInstance(width);
	}

	/**
	 * 各列宽之和, 以 ReportPage.WEB_RESOLUTION 换成的像素.
	 */
	public int getContentWidth() {
		// Each column is converted to pixels and rounded on its own before summing, so the total
		// can differ slightly from converting the summed width.
		int width = 0;
		for (int i = 0; i < columnIndexes.length; i++) {
			width += getColumnWidth(i).toPixI(ReportPage.WEB_RESOLUTION);
		}
		return width;
	}

	public int getContentHeight() {
		int height = 0;
		for (int i = 0; i < rowIndexes.length; i++) {
			height += getRowHeight(i).toPixI(ReportPage.WEB_RESOLUTION);
		}
		return height;
	}

	/**
	 * 裁进这一页的格子, 位置与跨度都是这一页上的.
	 */
	public Iterator cellIterator() {
		if (cells == null) {
			cells = clipCells();
		}
		return cells.iterator();
	}

	/**
	 * 左上角在这一页里的悬浮元素 (复制出的, 列与行是这一页上的).
	 */
	public Iterator floatIterator() {
		if (floats == null) {
			floats = clipFloats();
		}
		return floats.iterator();
	}

	private List clipCells() {
		List result = new ArrayList();
		for (Iterator it = block.cellIterator(); it.hasNext();) {
			CellElement cell = (CellElement) it.next();
			// rowStart is the page row where the current band begins; it grows by each band's
			// length whether or not the cell falls in that band.
			int rowStart = 0;
			for (int i = 0; i < rowBands.length; i++) {
				FT rowBand = rowBands[i];
				// Example: with row bands [0,2) and [10,15) and a cell at row 9 with rowSpan 3,
				// the first band gives max(9,0)=9 and min(12,2)=2, so nothing. The second band
				// gives rows 10 to 12, placed at page row 2+10-10=2 with rowSpan 2.
				int fromRow = Math.max(cell.getRow(), rowBand.from);
				int toRow = Math.min(cell.getRow() + cell.getRowSpan(), rowBand.to);
				if (fromRow < toRow) {
					int columnStart = 0;
					for (int j = 0; j < columnBands.length; j++) {
						FT columnBand = columnBands[j];
						int fromColumn = Math.max(cell.getColumn(), columnBand.from);
						int toColumn = Math.min(cell.getColumn() + cell.getColumnSpan(), columnBand.to);
						// A cell that crosses several column bands, or sits in a row repeated in
						// several row bands, yields one clipped piece for each overlap.
						if (fromColumn < toColumn) {
							result.add(new ClippedCell(cell, columnStart + fromColumn - columnBand.from,
									rowStart + fromRow - rowBand.from, toColumn - fromColumn, toRow - fromRow));
						}
						columnStart += columnBand.to - columnBand.from;
					}
				}
				rowStart += rowBand.to - rowBand.from;
			}
		}
		return result;
	}

	private List clipFloats() {
		List result = new ArrayList();
		for (Iterator it = block.floatIterator(); it.hasNext();) {
			FloatElement element = (FloatElement) it.next();
			// Only the anchor column and row are tested; an element whose anchor lies outside the
			// bands is skipped.
			int column = pageIndex(columnBands, element.getColumn());
			int row = pageIndex(rowBands, element.getRow());
			if (column < 0 || row < 0) {
				continue;
			}
			try {
				FloatElement clipped = (FloatElement) element.clone();
				clipped.setColumn(column);
				clipped.setRow(row);
				result.add(clipped);
			} catch (CloneNotSupportedException e) {
				// An element that cannot be cloned is logged and left off the page.
				FRContext.getLogger().error(e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * block 里的 index 在这一页上的位置 (在第一个含它的段里), 不在这一页时为 -1.
	 */
	private static int pageIndex(FT[] bands, int index) {
		// Example: with bands [0,2) and [10,15), index 12 gives 2+12-10=4, and index 5 gives -1.
		int start = 0;
		for (int i = 0; i < bands.length; i++) {
			if (index >= bands[i].from && index < bands[i].to) {
				return start + index - bands[i].from;
			}
			start += bands[i].to - bands[i].from;
		}
		return -1;
	}

	/**
	 * 去掉空段, 首尾相接的段并成一段 (这样跨两段的合并格不被拆开).
	 */
	private static FT[] joinBands(FT[] bands) {
		List joined = new ArrayList();
		FT last = null;
		for (int i = 0; bands != null && i < bands.length; i++) {
			if (bands[i] == null || bands[i].to <= bands[i].from) {
				continue;
			}
			// Example: [0,3), [3,5), [8,8) and [8,10) become [0,5) and [8,10). Only FT objects
			// created here are extended, so the caller's bands are not changed.
			if (last != null && last.to == bands[i].from) {
				last.to = bands[i].to;
			} else {
				last = new FT(bands[i].from, bands[i].to);
				joined.add(last);
			}
		}
		return (FT[]) joined.toArray(new FT[joined.size()]);
	}

	/**
	 * Lists every block position in band order. Bands [0,2) and [10,12) give {0, 1, 10, 11}, so
	 * page position 2 maps to block position 10.
	 */
	private static int[] indexes(FT[] bands) {
		int count = 0;
		for (int i = 0; i < bands.length; i++) {
			count += bands[i].to - bands[i].from;
		}
		int[] result = new int[count];
		int k = 0;
		for (int i = 0; i < bands.length; i++) {
			for (int index = bands[i].from; index < bands[i].to; index++) {
				result[k++] = index;
			}
		}
		return result;
	}

	/**
	 * 页上的格子来自的结果格子; 不是裁出的格子时就是它自己.
	 */
	public static CellElement originalOf(CellElement cell) {
		return cell instanceof ClippedCell ? ((ClippedCell) cell).cell : cell;
	}

	/**
	 * 裁进这一页的一个格子: 值与原来的格子共用, 位置与跨度是这一页上的.
	 */
	private static class ClippedCell implements CellElement {

		/**
		 * The source cell, which receives setValue calls and supplies the value and hyperlink.
		 */
		private CellElement cell;
		private int column;
		private int row;
		private int columnSpan;
		private int rowSpan;

		ClippedCell(CellElement cell, int column, int row, int columnSpan, int rowSpan) {
			this.cell = cell;
			this.column = column;
			this.row = row;
			this.columnSpan = columnSpan;
			this.rowSpan = rowSpan;
		}

		public int getColumn() {
			return column;
		}

		public int getRow() {
			return row;
		}

		public int getColumnSpan() {
			return columnSpan;
		}

		public int getRowSpan() {
			return rowSpan;
		}

		public Object getValue() {
			return cell.getValue();
		}

		public void setValue(Object value) {
			cell.setValue(value);
		}

		public NameJavaScriptGroup getNameHyperlinkGroup() {
			return cell.getNameHyperlinkGroup();
		}

		/**
		 * 复制出的仍与原来的格子共用值.
		 */
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}
}
