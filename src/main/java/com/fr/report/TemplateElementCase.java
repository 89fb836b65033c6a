/*
 * Holds one template sheet that serves as its own report, block and worksheet at once. Cells sit
 * in a list in insertion order. Lookups scan the whole list, and cellIterator sorts a copy by row,
 * then column, on each call. readXML builds cells, repeat rows, column settings and fill-in
 * settings. convertWithoutCellCaseToResultElementCase copies widths, heights and float elements
 * into a result block before cells are expanded into it.
 */
package com.fr.report;

import com.fr.base.core.FT;
import com.fr.base.unit.UNIT;
import com.fr.base.xml.XMLReadable;
import com.fr.base.xml.XMLableReader;
import com.fr.report.core.DynamicUnitList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 模板的一张表: 单元格按行再按列存放. XML: &lt;Report name="..."&gt; 内含 &lt;C&gt;, 以及分页时每页
 * 重复的行 &lt;RepeatRows headerFrom="0" headerTo="1" footerFrom="9" footerTo="9"/&gt; (行从0起, 含两端).
 */
public class TemplateElementCase extends AbstractReport implements TemplateReport, WorkSheet, SingleBlock, ElementCase, XMLReadable {

	private String name;
	/**
	 * Kept in insertion order; addCellElement and readXML append without any checks.
	 */
	private final List cells = new ArrayList();
	private final ReportSettings reportSettings = new ReportSettings();
	private ReportWriteAttr reportWriteAttr;
	private TemplateWorkBook templateWorkBook;
	private final DynamicUnitList columnWidthList = new DynamicUnitList(AbstractElementCase.DEFAULT_COLUMN_WIDTH);
	private final DynamicUnitList rowHeightList = new DynamicUnitList(AbstractElementCase.DEFAULT_ROW_HEIGHT);
	private final List floatElements = new ArrayList();
	private FT repeatHeaderRows;
	private FT repeatFooterRows;
	private WorkSheetAttr workSheetAttr;

	public ReportSettings getReportSettings() {
		return reportSettings;
	}

	/**
	 * 模板的 XML 还不带页眉页脚.
	 */
	public ReportHF getHeader(int type) {
		// Returns null for every type.
		return null;
	}

	public ReportHF getFooter(int type) {
		return null;
	}

	public ReportWriteAttr getReportWriteAttr() {
		return reportWriteAttr;
	}

	public TemplateWorkBook getTemplateWorkBook() {
		return templateWorkBook;
	}

	void setTemplateWorkBook(TemplateWorkBook templateWorkBook) {
		this.templateWorkBook = templateWorkBook;
	}

	/**
	 * 模板的一张表本身就是它的表格.
	 */
	public TemplateElementCase getDefaultBlock() {
		return this;
	}

	public TemplateElementCase getDefaultTemplateBlock() {
		return this;
	}

	public UNIT getColumnWidth(int column) {
		return columnWidthList.get(column);
	}

	public void setColumnWidth(int column, UNIT width) {
		columnWidthList.set(column, width);
	}

	public UNIT getRowHeight(int row) {
		return rowHeightList.get(row);
	}

	public void setRowHeight(int row, UNIT height) {
		rowHeightList.set(row, height);
	}

	public DynamicUnitList getColumnWidthList() {
		return columnWidthList;
	}

	public DynamicUnitList getRowHeightList() {
		return rowHeightList;
	}

	/**
	 * 左上角在第 row 行的单元格, 从左往右.
	 */
	public Iterator getRow(int row) {
		// Only cells whose top-left corner is on row are included. A merged cell that starts above
		// and spans into row is left out.
		List list = new ArrayList();
		for (Iterator it = cellIterator(); it.hasNext();) {
			CellElement cell = (CellElement) it.next();
			if (cell.getRow() == row) {
				list.add(cell);
			}
		}
		return list.iterator();
	}

	public Iterator floatIterator() {
		// Iterates over a copy, so float elements can be added during the loop without a
		// ConcurrentModificationException.
		return new ArrayList(floatElements).iterator();
	}

	public void addFloatElement(FloatElement element) {
		// null is ignored.
		if (element != null) {
			floatElements.add(element);
		}
	}

	/**
	 * 分页时每页顶上重复的行 [from, to), 没有时为 null.
	 */
	public FT getRepeatHeaderRows() {
		return repeatHeaderRows;
	}

	/**
	 * 分页时每页末尾重复的行 [from, to), 没有时为 null.
	 */
	public FT getRepeatFooterRows() {
		return repeatFooterRows;
	}

	public String getName() {
		return name;
	}

	public void addCellElement(TemplateCellElement cell) {
		cells.add(cell);
	}

	/**
	 * 盖住这个位置的单元格 (合并格也算), 没有时为 null.
	 */
	public TemplateCellElement getTemplateCellElement(int column, int row) {
		// Half-open span test: a cell at column 1 with span 2 covers columns 1 and 2, since 2 < 1
		// + 2. When cells overlap, the first one added wins.
		for (int i = 0; i < cells.size(); i++) {
			TemplateCellElement c = (TemplateCellElement) cells.get(i);
			if (column >= c.getColumn() && column < c.getColumn() + c.getColumnSpan()
					&& row >= c.getRow() && row < c.getRow() + c.getRowSpan()) {
				return c;
			}
		}
		return null;
	}

	public Iterator cellIterator() {
		// Sorts a copy and leaves cells in insertion order, at the cost of one sort per call.
		List sorted = new ArrayList(cells);
		sorted.sort((a, b) -> {
			CellElement x = (CellElement) a, y = (CellElement) b;
			return x.getRow() != y.getRow() ? x.getRow() - y.getRow() : x.getColumn() - y.getColumn();
		});
		return sorted.iterator();
	}

	public int getColumnCount() {
		// The far edge of the widest cell: a cell at column 3 with span 2 makes the count 5. An
		// empty sheet gives 0.
		int n = 0;
		for (int i = 0; i < cells.size(); i++) {
			CellElement c = (CellElement) cells.get(i);
			n = Math.max(n, c.getColumn() + c.getColumnSpan());
		}
		return n;
	}

	public int getRowCount() {
		// Same as getColumnCount, but over rows.
		int n = 0;
		for (int i = 0; i < cells.size(); i++) {
			CellElement c = (CellElement) cells.get(i);
			n = Math.max(n, c.getRow() + c.getRowSpan());
		}
		return n;
	}

	/**
	 * from 到 to (含, 从0起) 的行; from 为负或 to 小于 from 时为 null.
	 */
	private static FT rowRange(int from, int to) {
		// Turns the inclusive XML range into a half-open FT: headerFrom 0 and headerTo 1 give
		// FT(0, 2). A missing attribute reads as -1 and gives null.
		return from < 0 || to < from ? null : new FT(from, to + 1);
	}

	/**
	 * 分栏的设置 (XML 里的 &lt;WorkSheetAttr&gt;), 没有时为 null.
	 */
	public WorkSheetAttr getWorkSheetAttr() {
		return workSheetAttr;
	}

	public void setWorkSheetAttr(WorkSheetAttr workSheetAttr) {
		this.workSheetAttr = workSheetAttr;
	}

	/**
	 * 这张表就是它的报表.
	 */
	public Report getReport() {
		return this;
	}

	public Report getTemplateReport() {
		return this;
	}

	/**
	 * 盖住 (column, row) 的格子, 同 getTemplateCellElement.
	 */
	public CellElement getCellElement(int column, int row) {
		return getTemplateCellElement(column, row);
	}

	/**
	 * 与从 (column, row) 起 columnCount 列, rowCount 行的区域相交的格子, 按行再按列.
	 */
	public Iterator intersect(int column, int row, int columnCount, int rowCount) {
		List list = new ArrayList();
		for (Iterator it = cellIterator(); it.hasNext();) {
			CellElement c = (CellElement) it.next();
			// Two ranges overlap when each starts before the other ends. For a region starting at
			// column 0 and two columns wide, a cell at column 1 with span 3 passes, since 1 < 2
			// and 4 > 0.
			if (c.getColumn() < column + columnCount && c.getColumn() + c.getColumnSpan() > column
					&& c.getRow() < row + rowCount && c.getRow() + c.getRowSpan() > row) {
				list.add(c);
			}
		}
		return list.iterator();
	}

	public PageBlock createPageBlock() {
		return new PageBlock();
	}

	/**
	 * 列宽, 行高照模板的放进 ec, 悬浮元素各复制一份放进去.
	 */
	public void convertWithoutCellCaseToResultElementCase(AbstractResultElementCase ec) throws CloneNotSupportedException {
		// Only columns and rows below the counts taken from cells are copied; settings past the
		// last cell are not.
		for (int i = 0, count = getColumnCount(); i < count; i++) {
			ec.setColumnWidth(i, getColumnWidth(i));
		}
		for (int i = 0, count = getRowCount(); i < count; i++) {
			ec.setRowHeight(i, getRowHeight(i));
		}
		for (Iterator it = floatIterator(); it.hasNext();) {
			// Each float element is cloned, so the result does not share it with the template.
			ec.addFloatElement((FloatElement) ((FloatElement) it.next()).clone());
		}
	}

	public void readXML(XMLableReader reader) {
		if (!reader.isChildNode()) {
			// Only the element itself carries name. Children are dispatched by tag, and unknown
			// tags are skipped.
			name = reader.getAttr("name");
		} else if ("C".equals(reader.getTagName())) {
			TemplateCellElement cell = new TemplateCellElement();
			reader.readXMLObject(cell);
			cells.add(cell);
		} else if ("RepeatRows".equals(reader.getTagName())) {
			// Both ranges are set from one element, so a RepeatRows element without footer
			// attributes clears the footer.
			repeatHeaderRows = rowRange(reader.getAttrAsInt("headerFrom", -1), reader.getAttrAsInt("headerTo", -1));
			repeatFooterRows = rowRange(reader.getAttrAsInt("footerFrom", -1), reader.getAttrAsInt("footerTo", -1));
		} else if ("WorkSheetAttr".equals(reader.getTagName())) {
			workSheetAttr = new WorkSheetAttr();
			reader.readXMLObject(workSheetAttr);
		} else if ("ReportWriteAttr".equals(reader.getTagName())) {
			reportWriteAttr = new ReportWriteAttr();
			reader.readXMLObject(reportWriteAttr);
		}
	}
}
