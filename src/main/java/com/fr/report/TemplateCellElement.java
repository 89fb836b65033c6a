/*
 * Holds one template cell: its top-left position, spans, value and optional attributes such as
 * expansion, style, page breaks, links, highlight, presentation, insert policy and widget. readXML
 * fills these from a C element and its children. The setters and getters just store and return
 * references, and getOptionalAttributes groups five of the attributes into one EM.
 */
package com.fr.report;

import com.fr.base.ColumnRow;
import com.fr.base.Style;
import com.fr.base.xml.XMLReadable;
import com.fr.base.xml.XMLableReader;
import com.fr.data.core.DataXMLUtils;
import com.fr.report.cellElement.CellExpandAttr;
import com.fr.report.cellElement.CellGUIAttr;
import com.fr.report.cellElement.CellPageAttr;
import com.fr.report.cellElement.Formula;
import com.fr.report.cellElement.Present;
import com.fr.report.cellElement.core.DSColumn;
import com.fr.report.highlight.HighlightGroup;
import com.fr.report.js.NameJavaScriptGroup;

/**
 * 模板单元格. XML: &lt;C c="0" r="1" cs="1" rs="1"&gt; 内含值 &lt;O&gt;文字&lt;/O&gt;,
 * &lt;O t="Formula"&gt;=A1*2&lt;/O&gt; 或 &lt;O t="DSColumn" ds="ds1" column="name"/&gt;,
 * 以及扩展方向 &lt;Expand dir="0" left="A1" up="B1"/&gt; (0 向下, 1 向右, 2 不扩展; left 与 up
 * 指定左父格与上父格, 不写时按位置算), 样式 &lt;Style&gt; (见 Style)
 * 与分页 &lt;PageAttr before="true" after="false"/&gt;.
 */
public class TemplateCellElement extends AbstractCellElement implements CellElement, XMLReadable {

	/**
	 * Top-left position, zero-based. The spans count the cells covered, with 1 meaning a single
	 * cell.
	 */
	private int column;
	private int row;
	private int columnSpan = 1;
	private int rowSpan = 1;
	/**
	 * When read from XML this is a String, Formula, DSColumn or Double, chosen by the t attribute
	 * in readXML.
	 */
	private Object value;
	private CellExpandAttr cellExpandAttr;
	private Style style;
	private CellGUIAttr cellGUIAttr;
	private CellPageAttr cellPageAttr;
	private NameJavaScriptGroup nameHyperlinkGroup;
	private HighlightGroup highlightGroup;
	private Present present;
	private com.fr.report.cellElement.CellInsertPolicyAttr cellInsertPolicyAttr;
	private com.fr.report.web.ui.Widget widget;

	public TemplateCellElement() {
	}

	/**
	 * Spans stay at 1 and all attributes stay null.
	 */
	public TemplateCellElement(int column, int row, Object value) {
		this.column = column;
		this.row = row;
		this.value = value;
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

	public void setColumnSpan(int columnSpan) {
		this.columnSpan = columnSpan;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	/**
	 * 模板格的可选属性由它的界面属性, 超链接, 控件, 分页属性与插入行的取值办法组成 (每次新建);
	 * 都没有时为 EM.EMPTY_ATTR.
	 */
	public com.fr.report.cellElement.core.EM getOptionalAttributes() {
		// A new EM is built on every call. Style, expand attribute, highlight group and present
		// are not in it; they have their own getters.
		com.fr.report.cellElement.core.EM em = new com.fr.report.cellElement.core.EM();
		em.put(com.fr.report.cellElement.core.CellElementAttribute.CELLGUIATTR, cellGUIAttr);
		em.put(com.fr.report.cellElement.core.CellElementAttribute.NAMEHYPERLINKGROUP, nameHyperlinkGroup);
		em.put(com.fr.report.cellElement.core.CellElementAttribute.WIDGET, widget);
		em.put(com.fr.report.cellElement.core.CellElementAttribute.CELLPAGEATTR, cellPageAttr);
		em.put(com.fr.report.cellElement.core.CellElementAttribute.CELLINSERTPOLICYATTR, cellInsertPolicyAttr);
		return em.isEmpty() ? com.fr.report.cellElement.core.EM.EMPTY_ATTR : em;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public CellExpandAttr getCellExpandAttr() {
		return cellExpandAttr;
	}

	public void setCellExpandAttr(CellExpandAttr cellExpandAttr) {
		this.cellExpandAttr = cellExpandAttr;
	}

	/**
	 * 没有设样式时为 null.
	 */
	public Style getStyle() {
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public CellGUIAttr getCellGUIAttr() {
		return cellGUIAttr;
	}

	public void setCellGUIAttr(CellGUIAttr cellGUIAttr) {
		this.cellGUIAttr = cellGUIAttr;
	}

	/**
	 * 不在这一格前后分页时为 null.
	 */
	public CellPageAttr getCellPageAttr() {
		return cellPageAttr;
	}

	public void setCellPageAttr(CellPageAttr cellPageAttr) {
		this.cellPageAttr = cellPageAttr;
	}

	public NameJavaScriptGroup getNameHyperlinkGroup() {
		return nameHyperlinkGroup;
	}

	public void setNameHyperlinkGroup(NameJavaScriptGroup nameHyperlinkGroup) {
		this.nameHyperlinkGroup = nameHyperlinkGroup;
	}

	/**
	 * 没有条件属性时为 null.
	 */
	public HighlightGroup getHighlightGroup() {
		return highlightGroup;
	}

	public void setHighlightGroup(HighlightGroup highlightGroup) {
		this.highlightGroup = highlightGroup;
	}

	/**
	 * 没有形态时为 null, 显示算出的值本身.
	 */
	public Present getPresent() {
		return present;
	}

	public void setPresent(Present present) {
		this.present = present;
	}

	/**
	 * 复制出的单元格与原来的共用值与各属性.
	 */
	/**
	 * 填报插入行时新格子取值的办法, 没设时为 null (新格子为空).
	 */
	public com.fr.report.cellElement.CellInsertPolicyAttr getCellInsertPolicyAttr() {
		return cellInsertPolicyAttr;
	}

	public void setCellInsertPolicyAttr(com.fr.report.cellElement.CellInsertPolicyAttr cellInsertPolicyAttr) {
		this.cellInsertPolicyAttr = cellInsertPolicyAttr;
	}

	/**
	 * 填报时格子上的控件, 没有时为 null.
	 */
	public com.fr.report.web.ui.Widget getWidget() {
		return widget;
	}

	public void setWidget(com.fr.report.web.ui.Widget widget) {
		this.widget = widget;
	}

	/**
	 * Delegates to the parent class; no field is copied here.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void readXML(XMLableReader reader) {
		if (!reader.isChildNode()) {
			// The call for the element itself reads position and spans. Absent attributes give
			// column and row 0 and spans 1.
			column = reader.getAttrAsInt("c", 0);
			row = reader.getAttrAsInt("r", 0);
			columnSpan = reader.getAttrAsInt("cs", 1);
			rowSpan = reader.getAttrAsInt("rs", 1);
		} else if ("O".equals(reader.getTagName())) {
			// t picks the value type. An absent or unknown t keeps the text as an untrimmed
			// String, while Formula and Number text is trimmed first.
			String type = reader.getAttr("t");
			if ("Formula".equals(type)) {
				value = new Formula(reader.getElementValue().trim());
			} else if ("DSColumn".equals(type)) {
				value = new DSColumn(reader.getAttr("ds"), reader.getAttr("column"));
				// A data column gets a default expand attribute if it has none yet, and its
				// direction 0 makes it expand downward. An Expand element read later replaces this
				// attribute; one read earlier is kept.
				if (cellExpandAttr == null) {
					cellExpandAttr = new CellExpandAttr();
				}
			} else if ("Number".equals(type)) {
				// Text that is not a number makes Double.valueOf throw NumberFormatException.
				value = Double.valueOf(reader.getElementValue().trim());
			} else {
				value = reader.getElementValue();
			}
		} else if ("Style".equals(reader.getTagName())) {
			// bold is set only by the exact text true. size defaults to 0 and align to left.
			style = Style.valueOf(reader.getAttr("font"), reader.getAttrAsInt("size", 0), "true".equals(reader.getAttr("bold")),
					reader.getAttr("color"), reader.getAttr("background"), reader.getAttrAsInt("align", Style.ALIGN_LEFT));
		} else if ("Widget".equals(reader.getTagName())) {
			widget = (com.fr.report.web.ui.Widget) DataXMLUtils.readXMLable(reader, com.fr.report.web.ui.Widget.class);
		} else if ("PageAttr".equals(reader.getTagName())) {
			// Each flag is true only for the exact text true, so a missing attribute means no
			// break on that side.
			cellPageAttr = new CellPageAttr("true".equals(reader.getAttr("before")), "true".equals(reader.getAttr("after")));
		} else if ("Expand".equals(reader.getTagName())) {
			// Replaces any expand attribute made earlier, for example by a DSColumn value.
			cellExpandAttr = new CellExpandAttr();
			cellExpandAttr.setDirection((byte) reader.getAttrAsInt("dir", 0));
			ColumnRow left = ColumnRow.valueOf(reader.getAttr("left"));
			ColumnRow up = ColumnRow.valueOf(reader.getAttr("up"));
			// A parent is marked specified only when its reference parses; otherwise it stays null
			// and unspecified.
			if (left != null) {
				cellExpandAttr.setLeftParentColumnRow(left);
				cellExpandAttr.setLeftParentSpecified(true);
			}
			if (up != null) {
				cellExpandAttr.setUpParentColumnRow(up);
				cellExpandAttr.setUpParentSpecified(true);
			}
		}
	}
}
