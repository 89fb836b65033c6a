/*
 * Renders a template report one page at a time, on demand, instead of expanding it all at once. A
 * ReportPageSet splits the template columns into blocks that fit the paper width and, on first
 * use, builds a PageGenerator. The generator sorts the template rows into row groups. Fixed rows
 * before the one expandable group form header pages, split at their page-break rows. The
 * expandable group is repeated once per data row, rowsPerPage rows per page. Fixed rows after it
 * form footer pages. Each generatePage call resets the generator's name space, fills one page,
 * scales row heights down to the paper height and then resolves formulas it had deferred.
 * TraversingPageSet uses the same machinery without paged queries and rebuilds its generator when
 * asked for an earlier page.
 */
package com.fr.report.core.expand;

import com.fr.base.ArrayUtils;
import com.fr.base.ColumnRow;
import com.fr.base.FRContext;
import com.fr.base.core.ComparatorUtils;
import com.fr.base.core.FT;
import com.fr.base.print.PrintUtils;
import com.fr.base.unit.FU;
import com.fr.base.unit.UNIT;
import com.fr.base.xml.XMLPrintWriter;
import com.fr.base.xml.XMLableReader;
import com.fr.data.DataModel;
import com.fr.data.TableDataException;
import com.fr.data.core.DataUtils;
import com.fr.data.impl.DBTableData;
import com.fr.data.impl.LayerDBDataModel;
import com.fr.data.impl.LayerPageQueryDBDataModel;
import com.fr.report.AbstractReport;
import com.fr.report.AbstractResWorkSheet;
import com.fr.report.CellElement;
import com.fr.report.ClippedReportPage;
import com.fr.report.DefaultPageCellElement;
import com.fr.report.IntReference;
import com.fr.report.PageRWorkSheet;
import com.fr.report.PageReport;
import com.fr.report.PageSet;
import com.fr.report.PaperSetting;
import com.fr.report.Report;
import com.fr.report.ReportPage;
import com.fr.report.ResultCellElement;
import com.fr.report.ResultReport;
import com.fr.report.TableDataSource;
import com.fr.report.TemplateCellElement;
import com.fr.report.TemplateReport;
import com.fr.report.cellElement.Formula;
import com.fr.report.cellElement.core.DSColumn;
import com.fr.report.core.ActiveReport;
import com.fr.report.core.DynamicUnitList;
import com.fr.report.core.ReportHelper;
import com.fr.report.core.ReportUtils;
import com.fr.report.core.ScriptUtils;
import com.fr.report.core.SheetUtils;
import com.fr.report.highlight.HighlightGroup;
import com.fr.report.js.NameJavaScriptGroup;
import com.fr.report.parameter.Parameter;
import com.fr.report.script.AbstractNameSpace;
import com.fr.report.script.Calculator;
import com.fr.report.script.Primitive;
import com.fr.report.script.core.FArray;
import com.fr.report.script.core.parser.CRAddress;
import com.fr.report.script.core.parser.ColumnRowLiteral;
import com.fr.report.script.core.parser.ColumnRowRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Pages come from generateReportPageSet. readXML, writeXML, recalculate and copyResultReportAttr
 * all throw UnsupportedOperationException.
 */
public class PaginatedReport2 extends ActiveReport {

	protected Map  parameterMap;
	/**
	 * Data rows shown per data page. It is also the page size given to the paged query model.
	 */
	private   int  rowsPerPage = 30;

	public PaginatedReport2(TemplateReport templateReport, Map parameterMap, int rowsPerPage) {
		super(templateReport);
		this.parameterMap = parameterMap;
		// Requests above 500 are capped, so asking for 1000 gives 500 rows per page.
		this.rowsPerPage = Math.min(500, rowsPerPage);
	}

	public TableDataSource getTableDataSource() {
		return null;
	}

	public PageSet generateReportPageSet(PaperSetting paperSetting) {
		FRContext.getLogger().info(ALERT_INFO);
		// The page set does no work until its first getPage or size call, which builds the
		// generator.
		return new ReportPageSet(paperSetting);
	}

	public void readXML(XMLableReader reader) {
		throw new UnsupportedOperationException();
	}

	public void writeXML(XMLPrintWriter writer) {
		throw new UnsupportedOperationException();
	}

	public void recalculate(Map parameterMap) {
		throw new UnsupportedOperationException();
	}

	public Map getParameterMap() {
		return this.parameterMap;
	}

	public void copyResultReportAttr(AbstractResWorkSheet sheet) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Thrown by the name space when a cell reference is evaluated before any data band of the page
	 * has been filled. It extends Error, so it passes through the catch(Exception) blocks around
	 * formula evaluation and reaches fillRowRange, which defers the cell.
	 */
	private static class NotReadyError extends Error {
	}

	/**
	 * A contiguous band of template rows, startRow to endRow inclusive and 0-based, with its cell
	 * nodes. buildRowGroups marks at most one band expandable, and only that band is repeated per
	 * data row.
	 */
	protected static class RowGroup {
		protected ExpandableReportBase.CellNode[] cells;
		protected int startRow;
		protected int endRow;
		protected boolean expandable;

		private RowGroup(ExpandableReportBase.CellNode[] cells,
							   int startRow, int endRow, boolean expandable) {
			this.cells = cells;
			this.startRow = startRow;
			this.endRow = endRow;
			this.expandable = expandable;
		}
	}

	/**
	 * A result cell that keeps its template cell, so highlight and present settings can be read
	 * from the template after the cell is placed.
	 */
	private static class PageCell extends DefaultPageCellElement {
		private TemplateCellElement template;

		public PageCell(int col, int row, int colSpan, int rowSpan, Object value) {
			super(col, row, colSpan, rowSpan, value);
		}

		public TemplateCellElement getTemplate() {
			return this.template;
		}

		public void setTemplate(TemplateCellElement template) {
			this.template = template;
		}
	}

	public class PageGenerator extends ExpandableReportBase {

		/**
		 * Index of the first data row on the current page. With 2 header pages and 30 rows per
		 * page, page 4 starts at (4-2-1)*30 = 30.
		 */
		private int rowOffset;
		/**
		 * Last data row index for the current page, clamped to totalRows - 1.
		 */
		private int lastRow;
		/**
		 * Data row count, taken from the data model or from an array-valued formula found by
		 * isExpandable.
		 */
		private int totalRows;
		private int pageIndex;

		private PageReport pageReport;
		private int totalPages;
		/**
		 * Row groups in template order, filled by buildRowGroups during initialize.
		 */
		protected List rowGroups = new ArrayList();

		/**
		 * Sorted template rows after which a page ends, from fixed groups before the expandable
		 * one. Each break adds one page before the data pages.
		 */
		private Integer[] headerBreaks;
		/**
		 * The same for fixed groups after the expandable group. Each break adds one page after the
		 * data pages.
		 */
		private Integer[] footerBreaks;
		/**
		 * First page index on which the header range is repeated at the top.
		 */
		private int headerStartPage = 2;
		/**
		 * A page gets the footer range appended when totalPages - pageIndex is at least
		 * footerStartPage - 1.
		 */
		private int footerStartPage = 2;

		private CellValueNameSpace nameSpace;
		/**
		 * Cells whose formulas threw NotReadyError. The list exists only during generatePage.
		 */
		private List deferredCells = null;
		/**
		 * Makes createDataModel choose the paged SQL data model over the layered one.
		 */
		private boolean pageQuery = true;
		/**
		 * Measured in FU. Pages taller than this get their rows scaled down.
		 */
		private long maxHeight; // 最大页高

		protected PageGenerator(TemplateReport templateReport, Map parameterMap,
									boolean pageQuery, long maxHeight) {
			super(templateReport, parameterMap);
			this.pageQuery = pageQuery;
			this.maxHeight = maxHeight;
			nameSpace = new CellValueNameSpace();
			// Registers the cell-value name space with the calculator, so cell references in
			// formulas resolve through it.
			expandConfig.pushNameSpace(nameSpace);
			initialize();
		}

		public void initialize() {
			GeneratorRegistry.register(this);
			SheetUtils.calculateDefaultParent(templateReport.getDefaultTemplateBlock());
			prepareTemplate();
			// collectRects fills rowGroups, and the loop below reads it.
			collectRects();

			// type is 0 while scanning groups before the expandable one and 1 after it. Breaks in
			// fixed groups go to the header or footer list accordingly.
			int type = 0;
			List headerBreakList = new ArrayList();
			List footerBreakList = new ArrayList();
			for (int i = 0; i < rowGroups.size(); i++) {
				RowGroup group = (RowGroup) rowGroups.get(i);
				if (!group.expandable) {
					if (type == 0) {
						for (int j = 0; j < group.cells.length; j++) {
							collectBreakRows(group.cells[j], headerBreakList);
						}
					} else {
						for (int j = 0; j < group.cells.length; j++) {
							collectBreakRows(group.cells[j], footerBreakList);
						}
					}
				} else {
					type = 1;
				}
			}

			// Sorts the break rows ascending, because collectBreakRows adds them in traversal
			// order.
			Comparator comparator = new Comparator() {
				public int compare(Object o, Object o1) {
					return ((Integer) o).intValue() - ((Integer) o1).intValue();
				}
			};
			headerBreaks = (Integer[]) headerBreakList.toArray(new Integer[0]);
			footerBreaks = (Integer[]) footerBreakList.toArray(new Integer[0]);
			Arrays.sort(headerBreaks, comparator);
			Arrays.sort(footerBreaks, comparator);

			// headerStartPage becomes 2 plus the index of the first break at or past the header
			// range. For example, breaks [1, 6] with the header range starting at row 3 give 3, so
			// the header repeats from page 3. If no break qualifies, it ends at
			// headerBreaks.length + 1. With no breaks it stays 2.
			if (headerRange != null) {
				for (int i = 0; i < headerBreaks.length; i++) {
					headerStartPage = 2 + i;
					if (headerBreaks[i].intValue() >= headerRange.getTo()-1 || headerBreaks[i].intValue() >= headerRange.getFrom()) {
						break;
					}
				}
			}

			// Scans from the last break backwards, setting footerStartPage to footerBreaks.length
			// - i + 2. For example, breaks [10, 20] with footer rows 15 to 17 give 3 at i=1 (21 is
			// past both bounds), then 4 at i=0, where 11 <= 15 stops the scan.
			if (this.footerRange != null) {
				for (int i = footerBreaks.length - 1; i >= 0; i--) {
					footerStartPage = footerBreaks.length - i + 2;
					if (footerBreaks[i].intValue() + 1 <= this.footerRange.getFrom() || footerBreaks[i].intValue() + 1 <= this.footerRange.getTo()-1) {
						break;
					}
				}
			}

			// This runs after collectRects, so a data model count replaces any array length that
			// isExpandable stored. A counting failure is only logged.
			try {
				if (dataModel != null) {
					this.totalRows = dataModel.getRowCount();
				}
			} catch (TableDataException e) {
				FRContext.getLogger().error(e.getMessage(), e);
			}

			// Header pages plus ceil(totalRows / rowsPerPage) data pages plus footer pages. For
			// example, 2 header breaks, 95 rows at 30 per page and 1 footer break give 2 + 4 + 1 =
			// 7.
			this.totalPages = headerBreaks.length + (totalRows == 0 ? 0 : (totalRows - 1) / rowsPerPage + 1) + footerBreaks.length;

			// A report with no breaks and no rows still has one page.
			if (this.totalPages == 0) {
				totalPages = 1;
			}
		}

		/**
		 * Children are visited before the node itself. Each stored row is the last template row of
		 * the page that ends at the break: page-before on row 5 stores 4, and page-after on row 5
		 * with span 2 stores 6. Duplicates are dropped.
		 */
		private void collectBreakRows(ExpandableReportBase.CellNode cell, List breakRows) {
			if (cell.children != null) {
				for (int i = 0; i < cell.children.size(); i++) {
					collectBreakRows((ExpandableReportBase.CellNode) cell.children.get(i), breakRows);
				}
			}
			if (cell.element.getCellPageAttr() != null) {
				if (cell.element.getCellPageAttr().isPageBeforeRow()) {
					Integer row = new Integer(cell.element.getRow() - 1);
					if (!breakRows.contains(row)) {
						breakRows.add(row);
					}
				} else if (cell.element.getCellPageAttr().isPageAfterRow()) {
					Integer row = new Integer(cell.element.getRow() + cell.element.getRowSpan() - 1);
					if (!breakRows.contains(row)) {
						breakRows.add(row);
					}
				}
			}
		}

		/**
		 * Pages 1 to headerBreaks.length are header pages, and pages after totalPages -
		 * footerBreaks.length are footer pages. Neither uses a data window. Data pages compute
		 * their window from the page number.
		 */
		public ResultReport generatePage(int pageIndex, boolean paginated) {
			if (pageIndex < 1 || pageIndex > totalPages) {
				return null;
			}

			GeneratorRegistry.register(this);
			// Values and placed cells from the previous page must not leak into merging or
			// references. The reset also puts currentPage back to -1, so references made before
			// any data band are deferred.
			nameSpace.reset();
			deferredCells = new ArrayList();
			this.pageIndex = pageIndex;
			if (this.pageIndex <= headerBreaks.length) {
				this.rowOffset = 0;
				this.lastRow = 0;
			} else if (this.pageIndex <= this.totalPages - footerBreaks.length) {
				// For example, with 2 header breaks and 30 rows per page, page 4 gives rowOffset
				// 30 and lastRow 59, clamped to totalRows - 1 on the final data page.
				this.rowOffset = (this.pageIndex - this.headerBreaks.length - 1) * rowsPerPage;
				this.lastRow = this.rowOffset + rowsPerPage - 1;
				this.lastRow = Math.min(this.lastRow, this.totalRows - 1);
			} else {
				this.rowOffset = 0;
				this.lastRow = 0;
			}
			pageReport = createPageReport();
			fillPage(this.dataModel, paginated);
			if (this.pageIndex > totalPages) {
				return null;
			}

			// 超出纸张高度时按比例压缩行高
			long realHeight = 0;
			// Sums the page's row heights in FU to compare them with the paper height.
			for (int i = 0; i < this.pageReport.getDefaultBlock().getRowCount(); i++) {
				realHeight += this.pageReport.getDefaultBlock().getRowHeight(i).toFU();
			}

			if (realHeight > maxHeight) {
				// Rows totalling 1200 FU on 1000 FU paper give a rate of about 0.833, so a 300 FU
				// row becomes 250. The long cast truncates.
				double rate = (double) maxHeight / realHeight;

				for (int i = 0; i < this.pageReport.getDefaultBlock().getRowCount(); i++) {
					this.pageReport.getDefaultBlock().setRowHeight(i, FU.getInstance(
							(long) (this.pageReport.getDefaultBlock().getRowHeight(i).toFU() * rate)));
				}
			}

			// Setting -2 makes getCellValue answer instead of throwing. Because rowOffset is never
			// negative, currentPage - rowOffset is negative, so each deferred reference gets the
			// whole per-page value array.
			this.nameSpace.currentPage = -2;
			for (int i = 0; i < deferredCells.size(); i++) {
				CellElement cell = (CellElement) deferredCells.get(i);
				cell.setValue(resolveValue(cell.getValue()));
			}
			deferredCells.clear();
			deferredCells = null;
			return this.pageReport;
		}

		/**
		 * Creates a sheet in the same result workbook with the template's read-only attributes and
		 * column widths. Row heights are set later by the fill methods.
		 */
		private PageReport createPageReport() {
			PageRWorkSheet page = new PageRWorkSheet();
			page.setResultWorkBook(PaginatedReport2.this.getResultWorkBook());
			((AbstractReport) templateReport).copyWithReadOnlyAttr(page);
			for (int i = 0; i < templateReport.getDefaultBlock().getColumnCount(); i++) {
				page.setColumnWidth(i, templateReport.getDefaultBlock().getColumnWidth(i));
			}
			return page;
		}

		public int getRowOffset() {
			return rowOffset;
		}

		public int getRowsPerPage() {
			return rowsPerPage;
		}

		public int getPageIndex() {
			return pageIndex;
		}

		/**
		 * Returns the number of page rows placed. The local rowOffset is the next free output row,
		 * not the data-row field of the same name. The order is: repeated header, this page's
		 * fixed rows, data bands, trailing fixed rows, repeated footer.
		 */
		private int fillPage(DataModel dataModel, boolean paginated) {
			int rowOffset = 0;
			if (paginated && headerRange != null && pageIndex >= headerStartPage) {
				rowOffset += countHeaderRows();
			}

			// Keeps the last expandable group, which is the only one buildRowGroups marks.
			RowGroup rect = null;
			for (int i = 0; i < rowGroups.size(); i++) {
				RowGroup rg = (RowGroup) rowGroups.get(i);
				if (rg.expandable) {
					rect = rg;
				}
			}

			// Page headerBreaks.length + 1 is also the first data page, so the fixed rows between
			// the last header break and the expandable band go at its top.
			if (pageIndex <= headerBreaks.length + 1) {
				// rstart is the row after the previous break. rend is this page's break row, or
				// the row before the band, or the whole template when there is no band.
				int rstart = pageIndex == 1 ? 0 : headerBreaks[pageIndex - 2].intValue() + 1;
				int rend = pageIndex == headerBreaks.length + 1 ?
						(rect != null ? rect.startRow - 1 : this.templateReport.getDefaultBlock().getRowCount()) :
						headerBreaks[pageIndex - 1].intValue();
				// When the header was already repeated and this segment starts at or past the
				// header's end, filling starts after the header range, so header rows are not
				// placed twice.
				if (headerRange != null && pageIndex >= headerStartPage && headerRange.getTo()-1 <= rstart) {
					rowOffset += fillRowRange(headerRange.getTo(), rend, rowOffset);
				} else {
					rowOffset += fillRowRange(rstart, rend, rowOffset);
				}
			}

			if (rect != null) {
				if (pageIndex > headerBreaks.length && pageIndex <= totalPages - footerBreaks.length) {
					rowOffset += fillRectRows(rect.cells, rowOffset, rect.startRow, rect.endRow, dataModel);
				}

				// Covers the last data page (footer index 0) and each footer page. For example,
				// with totalPages 7 and one footer break, page 6 gets rows endRow+1 to
				// footerBreaks[0], and page 7 gets footerBreaks[0]+1 to the end.
				if (pageIndex <= totalPages && pageIndex >= totalPages - footerBreaks.length) {
					int footerPageIndex = this.footerBreaks.length - this.totalPages + pageIndex;
					int rStart = pageIndex == totalPages - footerBreaks.length ?
							rect.endRow + 1 :
							this.footerBreaks[footerPageIndex - 1].intValue() + 1;
					int rEnd = pageIndex == totalPages ?
							this.templateReport.getDefaultBlock().getRowCount() :
							this.footerBreaks[footerPageIndex].intValue();
					// If the footer range will be appended and starts at or after rEnd, this
					// segment stops just before it, so footer rows are not duplicated.
					if (this.footerRange != null && totalPages - pageIndex >= this.footerStartPage-1 && this.footerRange.getFrom() >= rEnd) {
						rowOffset += fillRowRange(rStart, this.footerRange.getFrom() - 1, rowOffset);
					} else {
						rowOffset += fillRowRange(rStart, rEnd, rowOffset);
					}
				}
			}

			// Appends the footer rows to qualifying pages, but only when paginated.
			if (paginated && this.footerRange != null && totalPages - pageIndex >= this.footerStartPage-1) {
				rowOffset += fillRowRange(this.footerRange.getFrom(), this.footerRange.getTo() - 1, rowOffset);
			}
			return rowOffset;
		}

		/**
		 * Copies template rows start to end (inclusive) to page rows starting at offset, and
		 * returns end - start + 1.
		 */
		private int fillRowRange(int start, int end, int offset) {
			// A value of 0 or more left by a data band becomes -2, so references in fixed rows get
			// whole arrays. A value of -1 (no band filled yet) is kept, so those references throw
			// NotReadyError and are deferred.
			if (this.nameSpace.currentPage >= 0) {
				this.nameSpace.currentPage = -2;
			}
			// Scanning starts at row 0, not at start, so cells that begin above the range but span
			// into it are still placed.
			for (int i = 0; i <= end; i++) {
				if (i >= start) {
					this.pageReport.getDefaultBlock().setRowHeight(offset + i - start,
							this.templateReport.getDefaultBlock().getRowHeight(i));
				}
				for (Iterator iter = this.templateReport.getDefaultBlock().getRow(i); iter.hasNext();) {
					TemplateCellElement ce = (TemplateCellElement) iter.next();
					if (ce.getRow() + ce.getRowSpan() - 1 < start) {
						continue;
					}
					// Clips spans to the range. For example, a cell at row 2 with span 4 and range
					// 4..4 becomes row 4 with span 2, then span 1 after the end clip.
					int row = ce.getRow() < start ? start : ce.getRow();
					int rowSpan = ce.getRow() < start ? ce.getRow() + ce.getRowSpan() - row : ce.getRowSpan();
					if (row + rowSpan - 1 > end) {
						rowSpan = end - row + 1;
					}
					ResultCellElement cell = newPageCell(ce, ce.getColumn(),
							row - start + offset, ce.getColumnSpan(), rowSpan, ce.getValue());
					try {
						cell.setValue(resolveValue(ce.getValue()));
					} catch (NotReadyError nre) {
						this.deferredCells.add(cell);
					}
					this.pageReport.getFirstPageBlock().addCellElement(cell);
				}
			}

			int rowCount = end - start + 1;
			// Post-processing runs only after every cell of the range is placed: highlight,
			// hyperlink parameters, present, then result processing, in that order.
			for (int i = 0; i < rowCount; i++) {
				for (Iterator iter = this.pageReport.getDefaultBlock().getRow(i + offset); iter.hasNext();) {
					PageCell cell = (PageCell) iter.next();
					applyHighlight(cell, this.pageReport);
					evaluateHyperlinks(cell, this.pageReport);
					applyPresent(cell);
					processResultCell((CellElement) cell, (Report) this.pageReport);
				}
			}
			return rowCount;
		}

		/**
		 * Places one band of the expandable group per data row, from this.rowOffset to
		 * this.lastRow. The rowOffset parameter is the page row where the first band starts.
		 * Returns the band count times the band height.
		 */
		private int fillRectRows(ExpandableReportBase.CellNode[] cellNodes,
									   int rowOffset, int rectStartRow, int rectEndRow, DataModel dataModel) {
			int i = 0;
			for (; i <= this.lastRow - this.rowOffset; i++) {
				try {
					// Stops early when the data model has fewer rows than lastRow implies. A
					// row-check error also ends the page's bands.
					if (this.dataModel != null && !this.dataModel.hasRow(this.rowOffset + i)) {
						break;
					}
				} catch (TableDataException e) {
					FRContext.getLogger().error(e.getMessage(), e);
					break;
				}
				// For example, band rows 3..4 (height 2) starting at page row 5 put band i = 2 at
				// row 9.
				int r = rowOffset + i * (rectEndRow - rectStartRow + 1);
				for (int k = rectStartRow; k <= rectEndRow; k++) {
					this.pageReport.getDefaultBlock().setRowHeight(r + k - rectStartRow,
							this.templateReport.getDefaultBlock().getRowHeight(k));
				}
				// Stores the absolute data row index. evaluateCellValue reads that row, and the
				// name space maps it back to the band index by subtracting this.rowOffset.
				this.nameSpace.currentPage = this.rowOffset + i;
				for (int j = 0; j < cellNodes.length; j++) {
					fillCell(cellNodes[j], rectStartRow, rectEndRow - rectStartRow + 1, i, r, dataModel, true);
				}
				for (int k = rectStartRow; k <= rectEndRow; k++) {
					for (Iterator iter = this.pageReport.getDefaultBlock().getRow(r + k - rectStartRow); iter.hasNext();) {
						PageCell cell = (PageCell) iter.next();
						applyHighlight(cell, this.pageReport);
						evaluateHyperlinks(cell, this.pageReport);
						applyPresent(cell);
						processResultCell((CellElement) cell, (Report) this.pageReport);
					}
				}
			}
			return i * (rectEndRow - rectStartRow + 1);
		}

		/**
		 * Here rowOffset is the band index within the page and rOffset is the page row where the
		 * band starts.
		 */
		private void fillCell(ExpandableReportBase.CellNode cellNode, int firstTRow, int rowCount,
									int rowOffset, int rOffset, DataModel dataModel, boolean merge) {
			ColumnRow cp = ColumnRow.valueOf(cellNode.element.getColumn(), rOffset + cellNode.element.getRow() - firstTRow);
			Object value = evaluateCellValue(cellNode, dataModel, this.nameSpace.currentPage, expandConfig);
			ResultCellElement toMerge = (ResultCellElement) nameSpace.cellElements.get(cellNode.key);
			PageCell cell = null;
			// Instead of placing a new cell, extends the previous band's cell when all of these
			// hold: this is not the first band on the page, the node is mergeable and spans the
			// whole band, and its non-NULL value equals the previous one. With band height 1,
			// values "A","A" give one cell of row span 2.
			if (rowOffset != 0 && merge && cellNode.mergeable && cellNode.element.getRowSpan() == rowCount && toMerge != null
					&& value != Primitive.NULL && ComparatorUtils.equals(value, toMerge.getValue())) {
				toMerge.setRowSpan(toMerge.getRowSpan() + rowCount);
			} else {
				cell = newPageCell(cellNode.element, cp.getColumn(), cp.getRow(),
						cellNode.element.getColumnSpan(), cellNode.element.getRowSpan(), value);
				this.pageReport.getFirstPageBlock().addCellElement(cell);
				this.nameSpace.cellElements.put(cellNode.key, cell);
			}

			// Children may merge only when this node merged (cell == null), so a child never spans
			// past its parent's boundary.
			if (cellNode.children != null) {
				for (int i = 0; i < cellNode.children.size(); i++) {
					fillCell((ExpandableReportBase.CellNode) cellNode.children.get(i), firstTRow, rowCount, rowOffset, rOffset,
							dataModel, cell == null);
				}
			}
		}

		/**
		 * Style, GUI and page attributes are shared with the template. The hyperlink group is
		 * cloned because evaluateHyperlinks stores formula results into it. If cloning fails, the
		 * cell has no hyperlink group.
		 */
		private PageCell newPageCell(TemplateCellElement ce, int col, int row, int colSpan, int rowSpan, Object value) {
			PageCell cell = new PageCell(col, row, colSpan, rowSpan, value);
			cell.setTemplate(ce);
			cell.setStyle(ce.getStyle());
			cell.setCellGUIAttr(ce.getCellGUIAttr());
			cell.setCellPageAttr(ce.getCellPageAttr());
			try {
				cell.setNameHyperlinkGroup(ce.getNameHyperlinkGroup() == null ? null : (NameJavaScriptGroup) ce.getNameHyperlinkGroup().clone());
			} catch (CloneNotSupportedException e) {
			}
			return cell;
		}

		/**
		 * Evaluates the formula text without its first character. On failure the error is logged
		 * and the Formula object itself is returned. Data columns outside the expandable band give
		 * null. NotReadyError is not caught here.
		 */
		private Object resolveValue(Object value) {
			if (value instanceof Formula) {
				String str = ((Formula) value).getContent();
				try {
					value = expandConfig.evalWithCellUnwrapped(str.substring(1));
				} catch (Exception e) {
					FRContext.getLogger().error(e.getMessage(), e);
				}
			} else if (value instanceof DSColumn) {
				value = null;
			}
			return value;
		}

		/**
		 * Points the calculator at the page report and this cell, stores each formula parameter's
		 * result in its Formula, then restores the previous report. The current column-row is left
		 * set.
		 */
		private void evaluateHyperlinks(CellElement cell, Report meter) {
			if (cell == null) {
				return;
			}
			if (cell.getNameHyperlinkGroup() != null) {
				Report currentReport = this.expandConfig.getCurrentReport();
				this.expandConfig.setCurrentReport(meter);
				this.expandConfig.setCurrentColumnRow(ColumnRow.valueOf(cell.getColumn(), cell.getRow()));
				NameJavaScriptGroup processGroup = cell.getNameHyperlinkGroup();
				for (int i = 0; i < processGroup.size(); i++) {
					Parameter[] parameters = processGroup.getNameHyperlink(i).getJavaScript().getParameters();
					if (!ArrayUtils.isEmpty(parameters)) {
						for (int ii = 0; ii < parameters.length; ii++) {
							Object value = parameters[ii].getValue();
							if (value instanceof Formula) {
								Formula f = (Formula) value;
								f.setResult(ScriptUtils.executeNormalFormula(this.expandConfig, f, ColumnRow.valueOf(cell.getColumn(), cell.getRow())));
							}
						}
					}
				}
				this.expandConfig.setCurrentReport(currentReport);
			}
		}

		/**
		 * Takes the highlight group from the template cell and evaluates it against the page
		 * report at the cell's position. The calculator's previous report is restored afterwards.
		 */
		private void applyHighlight(PageCell cell, Report report) {
			if (cell == null || report == null) {
				return;
			}

			HighlightGroup highlightGroup = cell.getTemplate().getHighlightGroup();
			if (highlightGroup != null) {
				Report currentMeter = this.expandConfig.getCurrentReport();
				this.expandConfig.setCurrentReport(report);
				this.expandConfig.setCurrentColumnRow(ColumnRow.valueOf(cell.getColumn(), cell.getRow()));
				highlightGroup.execute(cell, this.expandConfig);
				this.expandConfig.setCurrentReport(currentMeter);
			}
		}

		private void applyPresent(PageCell cell) {
			if (cell.getTemplate().getPresent() != null) {
				cell.setValue(cell.getTemplate().getPresent().present(cell.getValue(), this.expandConfig));
			}
		}

		private Object getTableValue(DataModel dataModel, int row, int col) {
			return DataUtils.getTableDataValue(dataModel, row, col);
		}

		/**
		 * pageIndex here is the absolute data row (nameSpace.currentPage), not a page number.
		 * Array-valued formulas are indexed by it and give Primitive.NULL past the end. Every
		 * result is appended to the name space, so later references in the same band can read it.
		 */
		private Object evaluateCellValue(ExpandableReportBase.CellNode cellNode, DataModel dataModel,
											   int pageIndex, Calculator expandConfig) {
			Object value = cellNode.element.getValue();
			if (value instanceof DSColumn) {
				value = getTableValue(dataModel, pageIndex, cellNode.evaluateRow(dataModel));
			} else if (value instanceof Formula) {
				Formula f = (Formula) value;
				String str = f.getContent();
				try {
					value = expandConfig.evalWithCellUnwrapped(str.substring(1));
				} catch (Exception e) {
					FRContext.getLogger().error(e.getMessage(), e);
				}
				if (value instanceof FArray) {
					if (((FArray) value).length() > pageIndex) {
						value = ((FArray) value).elementAt(pageIndex);
					} else {
						value = Primitive.NULL;
					}
				}
			}
			this.nameSpace.putValue(cellNode.key, value);
			return value;
		}

		private void collectRects() {
			List cells = new ArrayList();
			collectCells(cells);
			buildRowGroups((ExpandableReportBase.CellNode[]) cells.toArray(new ExpandableReportBase.CellNode[cells.size()]));
		}

		protected void openDataModel(String dsName) {
			// Looks up table data by the data source's own name and opens its model through the
			// calculator.
			this.tableData = findTableData(this.templateReport.getTemplateWorkBook(), this.dataSource.getDSName());
			this.dataModel = this.tableData.createDataModel(expandConfig);
		}

		/**
		 * Only the first group found to contain an expandable cell is marked expandable. Once
		 * checked is true, later groups skip the test and stay fixed. Logged row numbers are
		 * 1-based.
		 */
		protected void buildRowGroups(final ExpandableReportBase.CellNode[] cells) {
			traverseRows(cells, new SubRowHandler() {
				private boolean checked = false;

				public boolean handle(ExpandableReportBase.CellNode cell, List subcells, int lastRow) {
					boolean expand = false;
					if (!checked) {
						expand = checked = containsExpandable((ExpandableReportBase.CellNode[]) subcells.toArray(new ExpandableReportBase.CellNode[0]));
					}
					FRContext.getLogger().info(new StringBuffer().append(expand ? "ExpandableRect" : "UnExpandableRect")
							.append(" Area:row ").append(cell.area.startRow + 1).append("-").append(lastRow + 1).toString());

					rowGroups.add(new RowGroup((ExpandableReportBase.CellNode[]) subcells.toArray(new ExpandableReportBase.CellNode[0]),
							cell.area.startRow, lastRow, expand));
					return false;
				}
			});
		}

		private boolean containsExpandable(ExpandableReportBase.CellNode[] cells) {
			for (int i = 0; i < cells.length; i++) {
				if (isExpandable(cells[i])) {
					return true;
				}
			}
			return false;
		}

		/**
		 * A cell expands when it has an expand attribute with direction 0 and holds either a data
		 * column or a formula that evaluates to an array. In the array case totalRows is also set
		 * to the array length, e.g. 12, unless initialize later takes a count from a data model.
		 */
		protected boolean isExpandable(ExpandableReportBase.CellNode cell) {

			if (cell.element.getCellExpandAttr() != null
					&& cell.element.getCellExpandAttr().getDirection() == 0) {
				if (cell.element.getValue() instanceof DSColumn) {
					return true;
				}

				Object value = null;
				if ((value = cell.element.getValue()) instanceof Formula) {
					Formula f = (Formula) value;
					String str = f.getContent();
					try {
						value = expandConfig.evalWithCellUnwrapped(str.substring(1));
					} catch (Exception e) {
						value = null;
						FRContext.getLogger().error(e.getMessage(), e);
					}
					if (value instanceof FArray) {
						this.totalRows = ((FArray) value).length();
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}

			} else {
				return false;
			}
		}

		/**
		 * Places the header range rows at page row 0 and returns their count, which becomes the
		 * offset for the rest of the page.
		 */
		private int countHeaderRows() {
			return fillRowRange(headerRange.getFrom(), headerRange.getTo() - 1, 0);
		}

		/**
		 * For the table data this generator opened, builds a paged query model sized to
		 * rowsPerPage with cloned parameters when pageQuery is set, or a layered model otherwise.
		 * Any other table data goes to the superclass, and null gives null.
		 */
		public DataModel createDataModel(DBTableData tableData, String dsName) {
			if (tableData == null) {
				return null;
			}
			if (this.tableData != null && tableData.equals(this.tableData)) {
				if (pageQuery) {
					Calculator calculator = Calculator.createCalculator();
					calculator.setCurrentTableDataSource(templateReport.getTemplateWorkBook());
					Parameter[] execParameters = tableData.getParameters(calculator);
					// Parameters are cloned so the model holds its own copies. A clone failure
					// leaves the remaining entries null.
					Parameter[] ps = ArrayUtils.isEmpty(execParameters) ? new Parameter[0] : new Parameter[execParameters.length];
					try {
						for (int i = 0; i < ps.length; i++) {
							ps[i] = execParameters[i] == null ? null : (Parameter) execParameters[i].clone();
						}
					} catch (CloneNotSupportedException e) {
						FRContext.getLogger().error(e.getMessage(), e);
					}
					return new LayerPageQueryDBDataModel(tableData.getDatabase(), dsName,
							tableData.getPageQuerySql(), ps, getRowsPerPage());
				} else {
					return new LayerDBDataModel(tableData.getDatabase(), dsName);
				}
			} else {
				return super.createDataModel(tableData, dsName);
			}
		}

		/**
		 * Release failures are logged, not thrown, so callers can always discard the generator
		 * afterwards.
		 */
		protected void releaseResources() {
			if (nameSpace != null) {
				nameSpace.clearValues();
			}
			clearExpandState();
			try {
				if (dataModel != null) {
					dataModel.release();
				}
			} catch (Exception e) {
				FRContext.getLogger().error(e.getMessage(), e);
			}
		}

		/**
		 * Resolves cell references in formulas to values on the page being built.
		 */
		private class CellValueNameSpace extends AbstractNameSpace {

			/**
			 * Per template cell key, an FArray holding one value per data band placed on the page.
			 */
			private Map cellValues;
			/**
			 * Per template cell key, the last placed cell, which fillCell extends when merging.
			 */
			private Map cellElements;
			/**
			 * -1 means no band has been filled yet, and references throw NotReadyError. -2 means
			 * outside bands, and references return the whole array. Values of 0 or more are the
			 * absolute data row of the band being filled.
			 */
			private int currentPage = -1;

			private CellValueNameSpace() {
				cellValues = new HashMap();
				cellElements = new HashMap();
			}

			private void reset() {
				this.currentPage = -1;
				cellValues.clear();
				cellElements.clear();
			}

			private void putValue(ColumnRow cp, Object value) {
				FArray array = (FArray) cellValues.get(cp);
				if (array == null) {
					array = new FArray();
					cellValues.put(cp, array);
				}
				array.add(value);
			}

			/**
			 * Within a band the index is currentPage - rowOffset, so data row 32 on a page
			 * starting at 30 reads element 2. Past the array end it gives null.
			 */
			private Object getCellValue(ColumnRow cp) {
				if (currentPage == -1) {
					throw new NotReadyError();
				}
				FArray value = (FArray) cellValues.get(cp);
				if (value == null || value.length() == 0) {
					return null;
				} else {
					if (this.currentPage - rowOffset >= 0) {
						if (value.length() > this.currentPage - rowOffset) {
							return value.elementAt(this.currentPage - rowOffset);
						} else {
							return null;
						}
					} else {
						return value;
					}
				}
			}

			/**
			 * "$$fr_totalRowCount" (any case) gives totalRows. A CRAddress gives the 1-based
			 * current data row. A single-cell range or a ColumnRow gives that cell's value, and
			 * may throw NotReadyError. Other keys give null.
			 */
			public Object getVariable(Object key, Calculator expandConfig) {
				Object obj = null;
				if (key instanceof String && "$$fr_totalRowCount".equalsIgnoreCase((String) key)) {
					return new Integer(totalRows);
				} else if (key instanceof ColumnRowRange) {
					if (((ColumnRowRange) key).getTo() == null) {
						ColumnRowLiteral columnRow = ((ColumnRowRange) key).getFrom();
						key = columnRow == null ? null : columnRow.getTargetColumnRow();
					}
				} else if (key instanceof CRAddress) {
					obj = new Integer(currentPage + 1);
				}
				if (key instanceof ColumnRow) {
					obj = getCellValue((ColumnRow) key);
				}
				return obj != null ? obj : null;
			}

			protected void clearValues() {
				if (this.cellValues != null) {
					this.cellValues.clear();
				}
				if (this.cellElements != null) {
					this.cellElements.clear();
				}
			}
		}
	}

	/**
	 * A page set for sequential traversal. It uses the non-paged data model (isPaged returns
	 * false) and rebuilds from the start when an earlier page is requested.
	 */
	private class TraversingPageSet extends ReportPageSet {
		private int lastPage = -1;

		TraversingPageSet(PaperSetting paperSetting, boolean paginated) {
			super(paperSetting);
			this.paginated = paginated;
		}

		protected boolean isPaged() {
			return false;
		}

		public ReportPage getPage(int index) {
			if (index < 0) {
				return null;
			}
			// Going backwards replays from a fresh generator. reset relies on paperHeight and
			// columnBlocks from initPager, which has already run because a later page was served.
			if (index < this.lastPage) {
				reset();
				this.lastPage = -1;
				return getPage(index);
			}
			this.lastPage = index;
			return super.getPage(index);
		}

		public PageSet getTraversingCase() {
			return this;
		}

		/**
		 * Releases only its own generator.
		 */
		public void release() {
			if (pager != null) {
				pager.releaseResources();
				pager = null;
			}
		}
	}

	/**
	 * Cuts each generated report page into column blocks that fit the paper width, giving
	 * totalPages times the block count printable pages.
	 */
	public class ReportPageSet extends PageSet {
		private IntReference pageCount;
		/**
		 * 0-based index of the report page held in currentReport, or -1 before the first.
		 */
		private int currentColumnBlock = -1;
		private ResultReport currentReport = null;
		protected PageGenerator pager = null;
		protected boolean paginated = true; // 是否包含页眉页脚
		/**
		 * Traversal sets handed out, released together with this set.
		 */
		private List traversingSets = new ArrayList(2);
		private PaperSetting paperSetting;
		/**
		 * Column ranges [from, to), each fitting the paper's printable width.
		 */
		private List columnBlocks = new ArrayList();
		private long paperHeight; // 纸张高度

		private ReportPageSet(PaperSetting paperSetting) {
			this.paperSetting = paperSetting;
		}

		/**
		 * Splits columns greedily. For example, widths 40, 50 and 30 on paper 100 wide give [0,2)
		 * and [2,3).
		 */
		private void initPager() {
			// 计算页的总宽度
			UNIT[] paperSize = PrintUtils.getPaperPaintWidthAndHeight(paperSetting, ReportUtils.getReportSettings(PaginatedReport2.this.packee));
			long paperWidth = paperSize[0].toFU();
			this.paperHeight = paperSize[1].toFU();
			DynamicUnitList columnWidthList = ReportHelper.getColumnWidthList(PaginatedReport2.this.packee.getDefaultBlock());
			long maxWidth = 0;
			FT ft = new FT(0, 1);
			columnBlocks.clear();
			columnBlocks.add(ft);
			int columnCount = PaginatedReport2.this.packee.getDefaultBlock().getColumnCount();
			for (int i = 0; i < columnCount; i++) {
				maxWidth += columnWidthList.get(i).toFU();
				if (maxWidth > paperWidth && i > 0) {
					ft = new FT(i, i + 1);
					columnBlocks.add(ft);
					maxWidth = columnWidthList.get(i).toFU();
				} else {
					ft.setTo(i + 1);
				}
			}

			pager = new PageGenerator(PaginatedReport2.this.packee, PaginatedReport2.this.parameterMap, isPaged(), paperHeight);
			pageCount = new IntReference(pager.totalPages * columnBlocks.size());
		}

		/**
		 * 是否使用分页查询
		 */
		protected boolean isPaged() {
			return true;
		}

		/**
		 * aPage is 0-based. Consecutive pages share a report page, so generatePage runs only when
		 * it changes. For example, with 2 column blocks, aPage 3 gives pageIndex 4, report page
		 * (4-1)/2 = 1 (generated as page 2) and column block 3 % 2 = 1.
		 */
		public ReportPage getPage(int aPage) {
			int pageIndex = aPage + 1;

			if (pager == null) {
				initPager();
			}

			if (!isValidPage(pageIndex)) {
				return null;
			}
			int columnBlock = (pageIndex - 1) / columnBlocks.size();
			if (columnBlock != currentColumnBlock) {
				loadPage(columnBlock + 1);
			}
			currentColumnBlock = columnBlock;

			// Returns null when generatePage returned null.
			if (currentReport == null) {
				return null;
			}

			ClippedReportPage clipped = null;
			int currentBlock = (pageIndex - 1) % columnBlocks.size();
			// The clip covers every row of the generated page and one column block.
			clipped = new ClippedReportPage(currentReport.getDefaultResultBlock(),
					pageCount.getI(), paperSetting,
					new FT[]{new FT(0, currentReport.getDefaultBlock().getRowCount())},
					new FT[]{(FT) columnBlocks.get(currentBlock)},
					currentBlock,
					currentColumnBlock);

			ReportPage page = new ReportPage(this.currentReport, 1, 0, 0);
			page.addClippedPage(clipped);
			page.setCurrentPageNumber(pageIndex);

			return page;
		}

		public boolean sizePredictable() {
			return true;
		}

		public int size() {
			if (pager == null) {
				initPager();
			}
			return this.pageCount.getI();
		}

		public boolean pageCached() {
			return false;
		}

		public PageSet getTraversingCase() {
			return createTraversingCase(true);
		}

		public PageSet createTraversingCase(boolean paginated) {
			TraversingPageSet tps = new TraversingPageSet(paperSetting, paginated);
			this.traversingSets.add(tps);
			return tps;
		}

		private boolean isValidPage(int pageIndex) {
			if (pageIndex < 1 || pageIndex > pageCount.getI()) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Needs initPager to have run, because paperHeight and columnBlocks come from it.
		 */
		protected void reset() {
			release();
			pager = new PageGenerator(PaginatedReport2.this.packee, PaginatedReport2.this.parameterMap, isPaged(), paperHeight);
			pageCount = new IntReference(pager.totalPages * columnBlocks.size());
			currentColumnBlock = -1;
			currentReport = null;
		}

		private void loadPage(int page) {
			currentReport = pager.generatePage(page, paginated);
		}

		/**
		 * Releases the generator and every traversing set handed out. The next getPage or size
		 * call builds a new generator.
		 */
		public void release() {
			if (pager != null) {
				pager.releaseResources();
				pager = null;
			}
			currentColumnBlock = -1;
			currentReport = null;
			for (int i = 0; i < traversingSets.size(); i++) {
				((PageSet) traversingSets.get(i)).release();
			}
		}
	}
}
